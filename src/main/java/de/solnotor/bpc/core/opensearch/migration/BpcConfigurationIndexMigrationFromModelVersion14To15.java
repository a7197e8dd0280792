/*
 * Configuration index step to version 15 that relies wholly on the inherited copy of ids and
 * sources.
 */
package de.solnotor.bpc.core.opensearch.migration;

import de.solnotor.bpc.api.service.OpenSearchService;

/**
 * This step copies every document unchanged and
 * raises the model version to 15.
 */
public class BpcConfigurationIndexMigrationFromModelVersion14To15 extends AllSearchHitsMigration {

    public BpcConfigurationIndexMigrationFromModelVersion14To15(OpenSearchService oss) {
        super(oss, 15);
    }
}
