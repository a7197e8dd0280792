/*
 * Configuration step to model version 17; the inherited copy keeps ids and sources, and only the
 * _meta version changes.
 */
package de.solnotor.bpc.core.opensearch.migration;

import de.solnotor.bpc.api.service.OpenSearchService;

/**
 * This step copies every document unchanged and
 * raises the model version to 17.
 */
public class BpcConfigurationIndexMigrationFromModelVersion16To17 extends AllSearchHitsMigration {

    public BpcConfigurationIndexMigrationFromModelVersion16To17(OpenSearchService oss) {
        super(oss, 17);
    }
}
