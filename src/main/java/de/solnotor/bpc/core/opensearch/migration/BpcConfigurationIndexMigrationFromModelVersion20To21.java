/*
 * Configuration step to version 21 that copies documents through the inherited migrateSearchHit
 * unchanged.
 */
package de.solnotor.bpc.core.opensearch.migration;

import de.solnotor.bpc.api.service.OpenSearchService;

/**
 * This step copies every document unchanged and
 * raises the model version to 21.
 */
public class BpcConfigurationIndexMigrationFromModelVersion20To21 extends AllSearchHitsMigration {

    public BpcConfigurationIndexMigrationFromModelVersion20To21(OpenSearchService oss) {
        super(oss, 21);
    }
}
