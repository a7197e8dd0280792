/*
 * Writes each run's document synchronously with a single index request that sets no id, so the
 * search engine assigns one and every call adds a new document. Errors from the client reach the
 * caller; nothing is retried or buffered.
 */
package de.solnotor.bpc.core.replicator.logger;

import de.solnotor.bpc.api.service.OpenSearchService;

import java.io.IOException;

import org.opensearch.action.index.IndexRequest;
import org.opensearch.client.RequestOptions;

/**
 * Keeps the log of the replication runs of the jobs that log, one document a run in the index
 * {@code bpc-replication-log}.
 */
public class ReplicationJobsLogService {

    public static final String INDEX = "bpc-replication-log";

    private final OpenSearchService oss;

    public ReplicationJobsLogService(OpenSearchService oss) {
        this.oss = oss;
    }

    public void log(ReplicationJobLogData replicationJobLogData) throws IOException {
        oss.getClient().index(new IndexRequest(INDEX).source(replicationJobLogData.toMap()), RequestOptions.DEFAULT);
    }
}
