package de.solnotor.bpc.core.opensearch.migration;

import de.solnotor.bpc.api.service.OpenSearchService;

/**
 * Nothing in the repository tells what this step changes: it copies every document unchanged and
 * raises the model version to 20.
 */
public class BpcConfigurationIndexMigrationFromModelVersion19To20 extends AllSearchHitsMigration {

    public BpcConfigurationIndexMigrationFromModelVersion19To20(OpenSearchService oss) {
        super(oss, 20);
    }
}
