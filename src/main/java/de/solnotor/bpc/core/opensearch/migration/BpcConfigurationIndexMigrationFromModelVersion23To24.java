/*
 * Targets version 24 and overrides nothing, so every document is rewritten unchanged into the new
 * index.
 */
package de.solnotor.bpc.core.opensearch.migration;

import de.solnotor.bpc.api.service.OpenSearchService;

/**
 * This step copies every document unchanged and
 * raises the model version to 24.
 */
public class BpcConfigurationIndexMigrationFromModelVersion23To24 extends AllSearchHitsMigration {

    public BpcConfigurationIndexMigrationFromModelVersion23To24(OpenSearchService oss) {
        super(oss, 24);
    }
}
