/*
 * Collects one run's data in two steps. The two setters record the window while the run queries,
 * and setValues copies the run's figures from the job's stats afterwards. toMap then flattens both
 * into the document written to the log index. Window fields that were never set come out as null,
 * and without setValues the figures are left out entirely.
 */
package de.solnotor.bpc.core.replicator.logger;

import de.solnotor.bpc.core.replicator.ReplicationJob;
import de.solnotor.bpc.core.replicator.ReplicationJobStats;

import java.sql.Timestamp;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * What one run of a replication job did: its window and its figures.
 */
public class ReplicationJobLogData {

    private final String replicationJobId;
    private final String replicationJobName;
    private Timestamp queryFromDate;
    private Timestamp queryToDate;
    /**
     * Map.of() is immutable, but it is only read by putAll until setValues replaces it with a
     * mutable map.
     */
    private Map<String, Object> values = Map.of();

    public ReplicationJobLogData(ReplicationJob replicationJob) {
        this.replicationJobId = replicationJob.getId();
        this.replicationJobName = replicationJob.getName();
    }

    public void setQueryFromDate(Timestamp queryFromDate) {
        this.queryFromDate = queryFromDate;
    }

    public void setQueryToDate(Timestamp queryToDate) {
        this.queryToDate = queryToDate;
    }

    public void setValues(ReplicationJobStats stats) {
        values = new LinkedHashMap<>();
        values.put("jobCount", stats.getJobCount());
        // Instant.toString gives ISO-8601 text in UTC whatever the server's zone; a null start or
        // end date makes toInstant throw a NullPointerException here.
        values.put("runStart", stats.getLastRunStartDate().toInstant().toString());
        values.put("runEnd", stats.getLastRunEndDate().toInstant().toString());
        values.put("durationInMillis", stats.getLastRunDurationInMillis());
        values.put("records", stats.getLastRunRecords());
        // Only the exception's toString, its class name and message, is kept; no stack trace goes
        // into the log document.
        values.put("error", stats.getLastOccurredException() == null ? null : stats.getLastOccurredException().toString());
    }

    /**
     * The document of the log index.
     */
    public Map<String, Object> toMap() {
        Map<String, Object> map = new LinkedHashMap<>();
        map.put("replicationJobId", replicationJobId);
        map.put("replicationJobName", replicationJobName);
        map.put("queryFromDate", queryFromDate == null ? null : queryFromDate.toInstant().toString());
        map.put("queryToDate", queryToDate == null ? null : queryToDate.toInstant().toString());
        // Added last, so in the LinkedHashMap's insertion order the figures follow the id, name
        // and window keys.
        map.putAll(values);
        return map;
    }
}
