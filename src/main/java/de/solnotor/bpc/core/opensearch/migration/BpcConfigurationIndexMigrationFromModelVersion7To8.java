/*
 * Configuration index step to model version 8 with documents copied unchanged through the default
 * migrateSearchHit.
 */
package de.solnotor.bpc.core.opensearch.migration;

import de.solnotor.bpc.api.service.OpenSearchService;

/**
 * This step copies every document unchanged and
 * raises the model version to 8.
 */
public class BpcConfigurationIndexMigrationFromModelVersion7To8 extends AllSearchHitsMigration {

    public BpcConfigurationIndexMigrationFromModelVersion7To8(OpenSearchService oss) {
        super(oss, 8);
    }
}
