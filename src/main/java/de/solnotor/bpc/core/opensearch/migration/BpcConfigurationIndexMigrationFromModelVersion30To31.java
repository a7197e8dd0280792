/*
 * Configuration index step to version 31; documents are copied as they are by the inherited
 * migrateSearchHit.
 */
package de.solnotor.bpc.core.opensearch.migration;

import de.solnotor.bpc.api.service.OpenSearchService;

/**
 * This step copies every document unchanged and
 * raises the model version to 31.
 */
public class BpcConfigurationIndexMigrationFromModelVersion30To31 extends AllSearchHitsMigration {

    public BpcConfigurationIndexMigrationFromModelVersion30To31(OpenSearchService oss) {
        super(oss, 31);
    }
}
