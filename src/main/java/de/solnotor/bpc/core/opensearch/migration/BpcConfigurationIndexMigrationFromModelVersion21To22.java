/*
 * Targets version 22 with the default per-document copy; only the index name and _meta version are
 * new.
 */
package de.solnotor.bpc.core.opensearch.migration;

import de.solnotor.bpc.api.service.OpenSearchService;

/**
 * This step copies every document unchanged and
 * raises the model version to 22.
 */
public class BpcConfigurationIndexMigrationFromModelVersion21To22 extends AllSearchHitsMigration {

    public BpcConfigurationIndexMigrationFromModelVersion21To22(OpenSearchService oss) {
        super(oss, 22);
    }
}
