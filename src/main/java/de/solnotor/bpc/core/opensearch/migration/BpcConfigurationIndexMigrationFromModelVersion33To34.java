/*
 * Configuration step to version 34 that relies on the default copy; only the index name and _meta
 * version change.
 */
package de.solnotor.bpc.core.opensearch.migration;

import de.solnotor.bpc.api.service.OpenSearchService;

/**
 * This step copies every document unchanged and
 * raises the model version to 34.
 */
public class BpcConfigurationIndexMigrationFromModelVersion33To34 extends AllSearchHitsMigration {

    public BpcConfigurationIndexMigrationFromModelVersion33To34(OpenSearchService oss) {
        super(oss, 34);
    }
}
