/*
 * Targets model version 26 with the default copy, so documents differ only in the index holding
 * them.
 */
package de.solnotor.bpc.core.opensearch.migration;

import de.solnotor.bpc.api.service.OpenSearchService;

/**
 * This step copies every document unchanged and
 * raises the model version to 26.
 */
public class BpcConfigurationIndexMigrationFromModelVersion25To26 extends AllSearchHitsMigration {

    public BpcConfigurationIndexMigrationFromModelVersion25To26(OpenSearchService oss) {
        super(oss, 26);
    }
}
