/*
 * Configuration step to model version 10 using the inherited per-document copy, keeping ids and
 * sources.
 */
package de.solnotor.bpc.core.opensearch.migration;

import de.solnotor.bpc.api.service.OpenSearchService;

/**
 * This step copies every document unchanged and
 * raises the model version to 10.
 */
public class BpcConfigurationIndexMigrationFromModelVersion9To10 extends AllSearchHitsMigration {

    public BpcConfigurationIndexMigrationFromModelVersion9To10(OpenSearchService oss) {
        super(oss, 10);
    }
}
