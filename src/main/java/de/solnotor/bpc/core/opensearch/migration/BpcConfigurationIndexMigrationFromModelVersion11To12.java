/*
 * Targets version 12 with the inherited per-document copy, so ids and sources stay the same in the
 * new index.
 */
package de.solnotor.bpc.core.opensearch.migration;

import de.solnotor.bpc.api.service.OpenSearchService;

/**
 * This step copies every document unchanged and
 * raises the model version to 12.
 */
public class BpcConfigurationIndexMigrationFromModelVersion11To12 extends AllSearchHitsMigration {

    public BpcConfigurationIndexMigrationFromModelVersion11To12(OpenSearchService oss) {
        super(oss, 12);
    }
}
