/*
 * Exactly one of the two fields is set, chosen by the constructor used; TailSyncTask.syncBlock
 * checks getError before it reads the data.
 */
package de.solnotor.bpc.core.replicator.tailsync;

import java.util.Map;

/**
 * The rows of a range keyed by record id, or the error that kept them from being read.
 */
class GetDataResult {

    private final Map<String, RecordData> data;
    private final Throwable error;

    GetDataResult(Map<String, RecordData> data) {
        this.data = data;
        this.error = null;
    }

    GetDataResult(Throwable error) {
        this.data = null;
        this.error = error;
    }

    Map<String, RecordData> getData() {
        return data;
    }

    Throwable getError() {
        return error;
    }
}
