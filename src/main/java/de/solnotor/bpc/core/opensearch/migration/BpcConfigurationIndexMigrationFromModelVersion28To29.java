/*
 * Configuration step to model version 29 with the inherited per-document copy under the old ids.
 */
package de.solnotor.bpc.core.opensearch.migration;

import de.solnotor.bpc.api.service.OpenSearchService;

/**
 * This step copies every document unchanged and
 * raises the model version to 29.
 */
public class BpcConfigurationIndexMigrationFromModelVersion28To29 extends AllSearchHitsMigration {

    public BpcConfigurationIndexMigrationFromModelVersion28To29(OpenSearchService oss) {
        super(oss, 29);
    }
}
