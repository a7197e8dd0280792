/*
 * Configuration index step to model version 23, relying on the inherited copy of ids and sources.
 */
package de.solnotor.bpc.core.opensearch.migration;

import de.solnotor.bpc.api.service.OpenSearchService;

/**
 * This step copies every document unchanged and
 * raises the model version to 23.
 */
public class BpcConfigurationIndexMigrationFromModelVersion22To23 extends AllSearchHitsMigration {

    public BpcConfigurationIndexMigrationFromModelVersion22To23(OpenSearchService oss) {
        super(oss, 23);
    }
}
