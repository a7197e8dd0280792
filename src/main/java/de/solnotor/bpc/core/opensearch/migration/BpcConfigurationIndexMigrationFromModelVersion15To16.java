/*
 * Targets version 16 with no override, so every document reaches the new index unchanged under its
 * id.
 */
package de.solnotor.bpc.core.opensearch.migration;

import de.solnotor.bpc.api.service.OpenSearchService;

/**
 * This step copies every document unchanged and
 * raises the model version to 16.
 */
public class BpcConfigurationIndexMigrationFromModelVersion15To16 extends AllSearchHitsMigration {

    public BpcConfigurationIndexMigrationFromModelVersion15To16(OpenSearchService oss) {
        super(oss, 16);
    }
}
