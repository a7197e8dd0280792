/*
 * Configuration index step to version 27 that passes every document through the inherited copy
 * unchanged.
 */
package de.solnotor.bpc.core.opensearch.migration;

import de.solnotor.bpc.api.service.OpenSearchService;

/**
 * This step copies every document unchanged and
 * raises the model version to 27.
 */
public class BpcConfigurationIndexMigrationFromModelVersion26To27 extends AllSearchHitsMigration {

    public BpcConfigurationIndexMigrationFromModelVersion26To27(OpenSearchService oss) {
        super(oss, 27);
    }
}
