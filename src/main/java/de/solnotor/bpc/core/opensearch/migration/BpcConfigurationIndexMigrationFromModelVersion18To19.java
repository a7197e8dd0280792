/*
 * Configuration index step to version 19 with the default copy of each document under its old id.
 */
package de.solnotor.bpc.core.opensearch.migration;

import de.solnotor.bpc.api.service.OpenSearchService;

/**
 * This step copies every document unchanged and
 * raises the model version to 19.
 */
public class BpcConfigurationIndexMigrationFromModelVersion18To19 extends AllSearchHitsMigration {

    public BpcConfigurationIndexMigrationFromModelVersion18To19(OpenSearchService oss) {
        super(oss, 19);
    }
}
