/*
 * Configuration step to version 13 that overrides nothing, so only the new index name and _meta
 * version differ.
 */
package de.solnotor.bpc.core.opensearch.migration;

import de.solnotor.bpc.api.service.OpenSearchService;

/**
 * This step copies every document unchanged and
 * raises the model version to 13.
 */
public class BpcConfigurationIndexMigrationFromModelVersion12To13 extends AllSearchHitsMigration {

    public BpcConfigurationIndexMigrationFromModelVersion12To13(OpenSearchService oss) {
        super(oss, 13);
    }
}
