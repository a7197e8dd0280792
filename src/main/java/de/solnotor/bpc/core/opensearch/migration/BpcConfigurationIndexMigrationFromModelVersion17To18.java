/*
 * Targets version 18 and keeps the inherited migrateSearchHit, so documents move across untouched.
 */
package de.solnotor.bpc.core.opensearch.migration;

import de.solnotor.bpc.api.service.OpenSearchService;

/**
 * This step copies every document unchanged and
 * raises the model version to 18.
 */
public class BpcConfigurationIndexMigrationFromModelVersion17To18 extends AllSearchHitsMigration {

    public BpcConfigurationIndexMigrationFromModelVersion17To18(OpenSearchService oss) {
        super(oss, 18);
    }
}
