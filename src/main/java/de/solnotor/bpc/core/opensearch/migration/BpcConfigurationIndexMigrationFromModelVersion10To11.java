/*
 * Configuration index step to model version 11; documents pass through the inherited copy
 * unchanged, under their old ids.
 */
package de.solnotor.bpc.core.opensearch.migration;

import de.solnotor.bpc.api.service.OpenSearchService;

/**
 * This step copies every document unchanged and
 * raises the model version to 11.
 */
public class BpcConfigurationIndexMigrationFromModelVersion10To11 extends AllSearchHitsMigration {

    public BpcConfigurationIndexMigrationFromModelVersion10To11(OpenSearchService oss) {
        super(oss, 11);
    }
}
