/*
 * Targets version 9; nothing is overridden, so each document moves under its old id as it is.
 */
package de.solnotor.bpc.core.opensearch.migration;

import de.solnotor.bpc.api.service.OpenSearchService;

/**
 * This step copies every document unchanged and
 * raises the model version to 9.
 */
public class BpcConfigurationIndexMigrationFromModelVersion8To9 extends AllSearchHitsMigration {

    public BpcConfigurationIndexMigrationFromModelVersion8To9(OpenSearchService oss) {
        super(oss, 9);
    }
}
