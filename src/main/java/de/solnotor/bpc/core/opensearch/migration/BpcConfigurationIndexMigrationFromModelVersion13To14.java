/*
 * Targets model version 14; the inherited migrateSearchHit copies each document as it is, keeping
 * its id.
 */
package de.solnotor.bpc.core.opensearch.migration;

import de.solnotor.bpc.api.service.OpenSearchService;

/**
 * This step copies every document unchanged and
 * raises the model version to 14.
 */
public class BpcConfigurationIndexMigrationFromModelVersion13To14 extends AllSearchHitsMigration {

    public BpcConfigurationIndexMigrationFromModelVersion13To14(OpenSearchService oss) {
        super(oss, 14);
    }
}
