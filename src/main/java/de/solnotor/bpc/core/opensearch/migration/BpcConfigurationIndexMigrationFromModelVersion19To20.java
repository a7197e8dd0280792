/*
 * Targets model version 20; nothing is overridden, so the new index holds the same ids and
 * sources.
 */
package de.solnotor.bpc.core.opensearch.migration;

import de.solnotor.bpc.api.service.OpenSearchService;

/**
 * This step copies every document unchanged and
 * raises the model version to 20.
 */
public class BpcConfigurationIndexMigrationFromModelVersion19To20 extends AllSearchHitsMigration {

    public BpcConfigurationIndexMigrationFromModelVersion19To20(OpenSearchService oss) {
        super(oss, 20);
    }
}
