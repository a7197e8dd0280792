/*
 * Targets version 3 of the notification index; the default migrateSearchHit keeps every id and
 * source.
 */
package de.solnotor.bpc.core.opensearch.migration;

import de.solnotor.bpc.api.service.OpenSearchService;

/**
 * This step copies every document unchanged and
 * raises the model version to 3.
 */
public class BpcNotificationIndexMigrationFromModelVersion2To3 extends AllSearchHitsMigration {

    public BpcNotificationIndexMigrationFromModelVersion2To3(OpenSearchService oss) {
        super(oss, 3);
    }
}
