/*
 * Configuration step to version 25; the inherited migrateSearchHit keeps each document's id and
 * source.
 */
package de.solnotor.bpc.core.opensearch.migration;

import de.solnotor.bpc.api.service.OpenSearchService;

/**
 * This step copies every document unchanged and
 * raises the model version to 25.
 */
public class BpcConfigurationIndexMigrationFromModelVersion24To25 extends AllSearchHitsMigration {

    public BpcConfigurationIndexMigrationFromModelVersion24To25(OpenSearchService oss) {
        super(oss, 25);
    }
}
