/*
 * Writes each TailsyncLogData as a new document into one fixed index, through the client of the
 * given OpenSearchService. Each call of log indexes one run.
 */
package de.solnotor.bpc.core.replicator.tailsync.logger;

import de.solnotor.bpc.api.service.OpenSearchService;

import java.io.IOException;

import org.opensearch.action.index.IndexRequest;
import org.opensearch.client.RequestOptions;

/**
 * Keeps the log of the tail sync runs of the jobs that log, one document a run in the index
 * {@code bpc-tailsync-log}.
 */
public class TailsyncLogService {

    public static final String INDEX = "bpc-tailsync-log";

    private final OpenSearchService oss;

    public TailsyncLogService(OpenSearchService oss) {
        this.oss = oss;
    }

    public void log(TailsyncLogData tailsyncLogData) throws IOException {
        // No document id is set, so OpenSearch assigns one and every call adds a new document. I/O
        // failures reach the caller as IOException.
        oss.getClient().index(new IndexRequest(INDEX).source(tailsyncLogData.toMap()), RequestOptions.DEFAULT);
    }
}
