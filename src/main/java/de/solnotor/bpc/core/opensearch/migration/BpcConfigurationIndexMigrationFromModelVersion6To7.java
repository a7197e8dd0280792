/*
 * Targets version 7 and keeps the inherited copy, so the new index holds the same ids and sources.
 */
package de.solnotor.bpc.core.opensearch.migration;

import de.solnotor.bpc.api.service.OpenSearchService;

/**
 * This step copies every document unchanged and
 * raises the model version to 7.
 */
public class BpcConfigurationIndexMigrationFromModelVersion6To7 extends AllSearchHitsMigration {

    public BpcConfigurationIndexMigrationFromModelVersion6To7(OpenSearchService oss) {
        super(oss, 7);
    }
}
