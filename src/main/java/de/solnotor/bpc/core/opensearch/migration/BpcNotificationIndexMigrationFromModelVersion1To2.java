package de.solnotor.bpc.core.opensearch.migration;

import de.solnotor.bpc.api.service.OpenSearchService;

/**
 * Nothing in the repository tells what this step changes: it copies every document unchanged and
 * raises the model version to 2.
 */
public class BpcNotificationIndexMigrationFromModelVersion1To2 extends AllSearchHitsMigration {

    public BpcNotificationIndexMigrationFromModelVersion1To2(OpenSearchService oss) {
        super(oss, 2);
    }
}
