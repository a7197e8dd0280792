/*
 * Contract of the job runner. ReplicationModule hands itself to it through initialize, starts a
 * job per instance through startReplicationJob, stops a job when its instance is updated or
 * deleted, and passes new thread counts from setting changes.
 */
package de.solnotor.bpc.core.replicator;

import de.solnotor.bpc.api.exception.OpenSearchRelatedException;
import de.solnotor.bpc.api.exception.ServiceNotFoundException;

import java.util.List;
import java.util.concurrent.ScheduledExecutorService;

/**
 * Runs the replication jobs of the replication module.
 */
public interface ReplicationManager {

    void initialize(ReplicationModule replicationModule);

    void stopAllReplicationJobs();

    void stopReplicationJob(String replicationJobId);

    ScheduledExecutorService getReplicationScheduler();

    void setReplicatorThreadCount(Integer threadCount);

    /**
     * The two exceptions tell an unknown id apart from a job that is already running.
     */
    void startReplicationJob(String replicationJobId) throws ReplicationJobNotFoundException, ReplicationJobAlreadyStartedException;

    List<ReplicationJob> getJobs();

    /**
     * Runs the job at once on the caller's thread.
     */
    void forcedStartOfReplicationJob(String replicationJobId) throws ReplicationJobException;

    /**
     * The job's next run replicates again from its start date.
     */
    void restartOfReplicationJob(String replicationJobId) throws OpenSearchRelatedException, ServiceNotFoundException;

    void manualStartOfTailsync(String replicationJobId);
}
