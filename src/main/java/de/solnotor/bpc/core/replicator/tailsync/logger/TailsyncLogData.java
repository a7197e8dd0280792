/*
 * Gathers the figures of one tail sync run into an ordered map of JSON-ready values, which
 * TailsyncLogService indexes as a single document. Dates become ISO-8601 instant strings and the
 * error becomes its toString text.
 */
package de.solnotor.bpc.core.replicator.tailsync.logger;

import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * What one tail sync run of a replication job did.
 */
public class TailsyncLogData {

    /**
     * LinkedHashMap keeps the keys in insertion order, so the document's fields appear in the
     * order the constructor puts them. toMap hands out this same map, not a copy.
     */
    private final Map<String, Object> values = new LinkedHashMap<>();

    public TailsyncLogData(String replicationJobId, boolean manualStart, Date runStart, Date runEnd, Date fromDate, Date toDate,
            long newRecords, long updatedRecords, long deletedRecords, Throwable error) {
        values.put("replicationJobId", replicationJobId);
        values.put("manualStart", manualStart);
        // runStart and runEnd are dereferenced and must not be null. fromDate, toDate and error
        // may be null and are stored as null values. For example, a Date at epoch 0 becomes
        // 1970-01-01T00:00:00Z.
        values.put("runStart", runStart.toInstant().toString());
        values.put("runEnd", runEnd.toInstant().toString());
        values.put("fromDate", fromDate == null ? null : fromDate.toInstant().toString());
        values.put("toDate", toDate == null ? null : toDate.toInstant().toString());
        values.put("newRecords", newRecords);
        values.put("updatedRecords", updatedRecords);
        values.put("deletedRecords", deletedRecords);
        values.put("error", error == null ? null : error.toString());
    }

    /**
     * The document of the log index.
     */
    public Map<String, Object> toMap() {
        return values;
    }
}
