/*
 * Notification index step to model version 4 that overrides nothing, so only the index name and
 * _meta version change.
 */
package de.solnotor.bpc.core.opensearch.migration;

import de.solnotor.bpc.api.service.OpenSearchService;

/**
 * This step copies every document unchanged and
 * raises the model version to 4.
 */
public class BpcNotificationIndexMigrationFromModelVersion3To4 extends AllSearchHitsMigration {

    public BpcNotificationIndexMigrationFromModelVersion3To4(OpenSearchService oss) {
        super(oss, 4);
    }
}
