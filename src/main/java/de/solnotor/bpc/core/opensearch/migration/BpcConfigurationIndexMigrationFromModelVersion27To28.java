/*
 * Targets version 28; no override, so ids and sources carry over and only the _meta version rises.
 */
package de.solnotor.bpc.core.opensearch.migration;

import de.solnotor.bpc.api.service.OpenSearchService;

/**
 * This step copies every document unchanged and
 * raises the model version to 28.
 */
public class BpcConfigurationIndexMigrationFromModelVersion27To28 extends AllSearchHitsMigration {

    public BpcConfigurationIndexMigrationFromModelVersion27To28(OpenSearchService oss) {
        super(oss, 28);
    }
}
