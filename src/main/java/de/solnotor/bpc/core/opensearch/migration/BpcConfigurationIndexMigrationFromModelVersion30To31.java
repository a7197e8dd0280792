package de.solnotor.bpc.core.opensearch.migration;

import de.solnotor.bpc.api.service.OpenSearchService;

/**
 * Nothing in the repository tells what this step changes: it copies every document unchanged and
 * raises the model version to 31.
 */
public class BpcConfigurationIndexMigrationFromModelVersion30To31 extends AllSearchHitsMigration {

    public BpcConfigurationIndexMigrationFromModelVersion30To31(OpenSearchService oss) {
        super(oss, 31);
    }
}
