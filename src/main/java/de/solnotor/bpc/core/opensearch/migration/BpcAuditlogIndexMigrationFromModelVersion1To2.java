/*
 * Audit log step to model version 2 that keeps the inherited copy, so only the index name and
 * _meta version change.
 */
package de.solnotor.bpc.core.opensearch.migration;

import de.solnotor.bpc.api.service.OpenSearchService;

/**
 * This step copies every document unchanged and
 * raises the model version to 2.
 */
public class BpcAuditlogIndexMigrationFromModelVersion1To2 extends AllSearchHitsMigration {

    public BpcAuditlogIndexMigrationFromModelVersion1To2(OpenSearchService oss) {
        super(oss, 2);
    }
}
