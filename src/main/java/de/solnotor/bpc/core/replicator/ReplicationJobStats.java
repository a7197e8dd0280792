/*
 * Holds the mutable figures of one job, which start and stop update around each run. reset
 * restarts the job from its configured start date, and replicatesTheSameRecordAgain records the
 * first record of each run. Each field is volatile, so another thread reading the stats sees the
 * latest written values.
 */
package de.solnotor.bpc.core.replicator;

import de.solnotor.bpc.core.exception.CoreErrorCode;

import java.time.Instant;
import java.util.Date;
import java.util.Objects;

/**
 * The runtime figures of one replication job: runs, records, the current run and the last error.
 */
public class ReplicationJobStats {

    private volatile boolean running;
    /**
     * True until setFirstRun(false), and true again after reset.
     */
    private volatile boolean firstRun = true;
    private volatile long jobCount;
    private volatile Date lastRunStartDate;
    private volatile Date lastRunEndDate;
    private volatile int lastRunRecords;
    private volatile Throwable lastOccurredException;
    /**
     * Together with the next field, this holds the first record of the run before, for
     * replicatesTheSameRecordAgain.
     */
    private volatile String recordIdFromFirstReplicatedRecordOfPreviousReplicationJobRun;
    private volatile Instant lastUpdateFromFirstReplicatedRecordOfPreviousReplicationJobRun;

    /**
     * Counts the run, so the first run has the job count 1; the last exception is kept.
     */
    public void start() {
        running = true;
        lastRunStartDate = new Date();
        jobCount++;
    }

    public void stop(int recordsThisRun) {
        running = false;
        lastRunEndDate = new Date();
        lastRunRecords = recordsThisRun;
    }

    /**
     * Starts over from the configured start date, within the current run.
     */
    public void reset() {
        // Only the start point and the first-record memory are cleared; running, the counters and
        // the dates stay as they are.
        firstRun = true;
        recordIdFromFirstReplicatedRecordOfPreviousReplicationJobRun = null;
        lastUpdateFromFirstReplicatedRecordOfPreviousReplicationJobRun = null;
    }

    public boolean isRunning() {
        return running;
    }

    public boolean isFirstRun() {
        return firstRun;
    }

    public void setFirstRun(boolean firstRun) {
        this.firstRun = firstRun;
    }

    public long getJobCount() {
        return jobCount;
    }

    public Date getLastRunStartDate() {
        return lastRunStartDate;
    }

    public Date getLastRunEndDate() {
        return lastRunEndDate;
    }

    public int getLastRunRecords() {
        return lastRunRecords;
    }

    public long getLastRunDurationInMillis() {
        // Needs both start and stop first, or a null date throws NullPointerException; for
        // example, a start at 1000 ms and a stop at 3500 ms give 2500. During a later run the end
        // date still belongs to the previous run, so the result can be negative.
        return lastRunEndDate.getTime() - lastRunStartDate.getTime();
    }

    public long runningTimeInMillis() {
        // Needs start first, or the null start date throws NullPointerException.
        return System.currentTimeMillis() - lastRunStartDate.getTime();
    }

    public Throwable getLastOccurredException() {
        return lastOccurredException;
    }

    public void keepAsLastOccurredException(Throwable exception) {
        lastOccurredException = exception;
    }

    public void resetLastOccurredException() {
        lastOccurredException = null;
    }

    public boolean wasLastOccurredExceptionTheEndlessLoopDetectedException() {
        // True only for a ReplicationJobException carrying that error code; null or any other
        // exception gives false.
        return lastOccurredException instanceof ReplicationJobException ex
                && ex.getErrorCode() == CoreErrorCode.REPLICATION_JOB_ENDLESS_LOOP_DETECTED;
    }

    public String getRecordIdFromFirstReplicatedRecordOfPreviousReplicationJobRun() {
        return recordIdFromFirstReplicatedRecordOfPreviousReplicationJobRun;
    }

    /**
     * True when the first record of this run is the first record of the previous run, with the
     * same last-update value; the record is kept for the next run's check.
     */
    public boolean replicatesTheSameRecordAgain(String recordId, Instant lastUpdate) {
        // For example, after ("7", T) a call with ("7", T) gives true, while ("8", T) or ("7", a
        // later T) gives false. After reset both stored values are null, so the first call is true
        // only when both of its arguments are null as well.
        boolean same = Objects.equals(recordId, recordIdFromFirstReplicatedRecordOfPreviousReplicationJobRun)
                && Objects.equals(lastUpdate, lastUpdateFromFirstReplicatedRecordOfPreviousReplicationJobRun);
        // Overwritten on every call, so each check compares with the call immediately before it.
        recordIdFromFirstReplicatedRecordOfPreviousReplicationJobRun = recordId;
        lastUpdateFromFirstReplicatedRecordOfPreviousReplicationJobRun = lastUpdate;
        return same;
    }

    @Override
    public String toString() {
        return "ReplicationJobStats{running=" + running + ", jobCount=" + jobCount + ", lastRunStartDate=" + lastRunStartDate
                + ", lastRunRecords=" + lastRunRecords + ", lastOccurredException=" + lastOccurredException + "}";
    }
}
