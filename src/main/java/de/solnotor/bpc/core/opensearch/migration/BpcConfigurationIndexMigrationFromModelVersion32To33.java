/*
 * Targets model version 33 with no override, so every id and source reaches the new index
 * unchanged.
 */
package de.solnotor.bpc.core.opensearch.migration;

import de.solnotor.bpc.api.service.OpenSearchService;

/**
 * This step copies every document unchanged and
 * raises the model version to 33.
 */
public class BpcConfigurationIndexMigrationFromModelVersion32To33 extends AllSearchHitsMigration {

    public BpcConfigurationIndexMigrationFromModelVersion32To33(OpenSearchService oss) {
        super(oss, 33);
    }
}
