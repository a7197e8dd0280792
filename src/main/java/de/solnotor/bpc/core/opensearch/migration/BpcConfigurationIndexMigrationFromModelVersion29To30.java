/*
 * Targets version 30 and keeps migrateSearchHit as inherited, so the new index mirrors the old
 * one's documents.
 */
package de.solnotor.bpc.core.opensearch.migration;

import de.solnotor.bpc.api.service.OpenSearchService;

/**
 * This step copies every document unchanged and
 * raises the model version to 30.
 */
public class BpcConfigurationIndexMigrationFromModelVersion29To30 extends AllSearchHitsMigration {

    public BpcConfigurationIndexMigrationFromModelVersion29To30(OpenSearchService oss) {
        super(oss, 30);
    }
}
