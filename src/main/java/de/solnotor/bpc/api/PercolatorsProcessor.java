/*
 * Collects the database ids from bulk responses and processes them, with checks for whether
 * percolators and data exist.
 */
package de.solnotor.bpc.api;

import org.opensearch.action.bulk.BulkResponse;

/**
 * Matches the documents of one replication run against the percolators of its index.
 */
public interface PercolatorsProcessor {

    void keepDatabaseIDsFromBulkResponse(BulkResponse bulkResponse);

    void process();

    boolean existSomePercolators();

    boolean hasData();
}
