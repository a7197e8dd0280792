/*
 * Runs and tracks replication jobs inside an OSGi bundle. Each started job runs repeatedly on a
 * shared ScheduledThreadPoolExecutor, and its optional Quartz cron tasks (delete old documents,
 * force merge, shadow copy, tail sync) are registered under the job id with fixed group names.
 * Start requests that arrive before initialize are queued and replayed once initialize supplies
 * the ReplicationModule. Stopping cancels the future, destroys the job and deletes its Quartz
 * jobs. Jobs report back through onFinished, which hands percolator processing and consistency
 * checks to their own thread pools. The jobs map, the handle map, the queue and the initialized
 * flag are read and written under REPLICATION_JOBS_LOCK.
 */
package de.solnotor.bpc.core.replicator;

import de.solnotor.bpc.api.BpcService;
import de.solnotor.bpc.api.BpcServicesTracker;
import de.solnotor.bpc.api.Percolator;
import de.solnotor.bpc.api.PercolatorsManager;
import de.solnotor.bpc.api.PercolatorsProcessor;
import de.solnotor.bpc.api.auditlog.SystemAuditLog;
import de.solnotor.bpc.api.db.DatabaseManager;
import de.solnotor.bpc.api.db.exception.DataSourceNotFoundException;
import de.solnotor.bpc.api.exception.OpenSearchRelatedException;
import de.solnotor.bpc.api.exception.ServiceNotFoundException;
import de.solnotor.bpc.api.service.OpenSearchService;
import de.solnotor.bpc.api.service.QuartzSchedulerService;
import de.solnotor.bpc.core.exception.CoreErrorCode;
import de.solnotor.bpc.core.lookupjoins.LookupJoins;
import de.solnotor.bpc.core.replicator.consistency.ConsistencyCheck;
import de.solnotor.bpc.core.replicator.consistency.ConsistencyCheckResult;
import de.solnotor.bpc.core.replicator.consistency.ConsistencyCheckTask;
import de.solnotor.bpc.core.replicator.indexcleanup.DeleteOldDocumentsTask;
import de.solnotor.bpc.core.replicator.indexcleanup.ForceMergeTask;
import de.solnotor.bpc.core.replicator.logger.ReplicationJobLogData;
import de.solnotor.bpc.core.replicator.logger.ReplicationJobsLogService;
import de.solnotor.bpc.core.replicator.shadowcopy.ShadowCopy;
import de.solnotor.bpc.core.replicator.shadowcopy.ShadowCopyTask;
import de.solnotor.bpc.core.replicator.tailsync.TailSyncTask;
import de.solnotor.bpc.core.replicator.tailsync.logger.TailsyncLogData;
import de.solnotor.bpc.core.replicator.tailsync.logger.TailsyncLogService;
import de.solnotor.bpc.util.ThreadFactoryWithNamePrefix;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import javax.sql.DataSource;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.osgi.framework.BundleContext;
import org.quartz.CronScheduleBuilder;
import org.quartz.CronTrigger;
import org.quartz.JobBuilder;
import org.quartz.JobDataMap;
import org.quartz.JobDetail;
import org.quartz.JobKey;
import org.quartz.SchedulerException;
import org.quartz.Trigger;
import org.quartz.TriggerBuilder;
import org.quartz.TriggerKey;

/**
 * Serves three roles: the manager API, the callback handed to every job through setCallback, and
 * the BpcService whose shutdownService tears everything down.
 */
public class ReplicationManagerImpl implements ReplicationManager, ReplicationJobCallback, BpcService {

    private static final Logger LOGGER = LogManager.getLogger(ReplicationManagerImpl.class);

    private final BundleContext bundleContext;
    private ReplicationModule replicationModule;

    /**
     * Holds only started jobs. An id is in this map exactly when _startReplicationJob has put it
     * and _stopReplicationJob or stopAllReplicationJobs has not yet removed it;
     * startReplicationJob uses it to reject a second start.
     */
    private final Map<String, ReplicationJob> jobs; // job id <-> jobs
    /**
     * Holds the future returned by scheduleWithFixedDelay for each started job, under the same id
     * as in jobs. The two maps are filled together in _startReplicationJob and emptied together
     * when a job is stopped.
     */
    private final Map<String, ScheduledFuture<?>> replicationJobHandles; // job id <-> ScheduledFuture

    /**
     * Not final because it is created lazily in initialize, once the thread count is known from
     * the module, and set back to null in shutdownService. Before initialize and after shutdown it
     * is null.
     */
    private ScheduledThreadPoolExecutor executorService; // Job execution threads
    /**
     * Fixed pool of three threads created in the constructor, so percolator notifications from up
     * to three finished runs proceed in parallel without holding a replication thread.
     */
    private final ExecutorService percolatorsExecutorService;  // Job done percolators list processing threads
    /**
     * A single thread, so queued consistency checks of all jobs run strictly one after another.
     */
    private final ExecutorService consistencyCheckExecutorService;  // Job done task consistency check processing thread

    /**
     * Each tracker resolves its OSGi service on demand. getService can throw
     * ServiceNotFoundException, which every caller in this class either catches or declares.
     */
    private final BpcServicesTracker<PercolatorsManager> percolatorsManagerTracker;
    private final BpcServicesTracker<DatabaseManager> databaseManagerTracker;
    private final BpcServicesTracker<OpenSearchService> openSearchServiceTracker;
    private final BpcServicesTracker<ReplicationJobsLogService> replicationJobsLogServiceTracker;
    private final BpcServicesTracker<TailsyncLogService> tailsyncLogServiceBpcServicesTracker;
    private final BpcServicesTracker<QuartzSchedulerService> quartzSchedulerServiceTracker;

    /**
     * Multiple threads at a time cannot modify
     * or read jobs, replicationJobHandles or queuedReplicationJobsBeforeInit list.
     */
    private static final Object REPLICATION_JOBS_LOCK = new Object();

    /**
     * Written only inside initialize and read only under REPLICATION_JOBS_LOCK. While false, start
     * and stop requests just edit queuedReplicationJobsBeforeInit.
     */
    private boolean isInitialized = false;
    /**
     * Ids of jobs requested before initialize. Being a set, a repeated start of the same id is
     * kept once. A stop before initialize removes the id, so a start followed by a stop before
     * initialize starts nothing.
     */
    private final HashSet<String> queuedReplicationJobsBeforeInit = new HashSet<>();

    /**
     * Creates the trackers and the two auxiliary pools right away. The replication executor waits
     * for initialize because its size comes from replicationModule.getReplicatorThreadCount().
     */
    public ReplicationManagerImpl(BundleContext bundleContext) {
        this.bundleContext = bundleContext;

        this.percolatorsManagerTracker = new BpcServicesTracker<>(bundleContext, PercolatorsManager.class);
        this.databaseManagerTracker = new BpcServicesTracker<>(bundleContext, DatabaseManager.class);
        this.openSearchServiceTracker = new BpcServicesTracker<>(bundleContext, OpenSearchService.class);
        this.replicationJobsLogServiceTracker = new BpcServicesTracker<>(bundleContext, ReplicationJobsLogService.class);
        this.tailsyncLogServiceBpcServicesTracker = new BpcServicesTracker<>(bundleContext, TailsyncLogService.class);
        this.quartzSchedulerServiceTracker = new BpcServicesTracker<>(bundleContext, QuartzSchedulerService.class);

        this.percolatorsExecutorService = Executors.newFixedThreadPool(3, new ThreadFactoryWithNamePrefix("bpc-core-replication-done-percolators"));
        this.consistencyCheckExecutorService = Executors.newFixedThreadPool(1, new ThreadFactoryWithNamePrefix("bpc-core-replication-done-consistencycheck"));

        this.jobs = new HashMap<>();
        this.replicationJobHandles = new HashMap<>();
    }

    @Override
    public BundleContext getBundleContext() {
        return bundleContext;
    }

    @Override
    public void initialize(ReplicationModule replicationModule) {
        LOGGER.info("initialize replicationModule={}", replicationModule);
        // The flag is set to true before startQueuedReplicationJobs runs, so the nested
        // startReplicationJob calls start the jobs instead of adding them back to the queue while
        // it is being iterated.
        synchronized (REPLICATION_JOBS_LOCK) {
            isInitialized = true;
            this.replicationModule = replicationModule;

            // Because of the null check, a second initialize keeps the existing pool and its
            // thread count. Only setReplicatorThreadCount changes the size afterwards.
            if (executorService == null) {
                executorService = new ScheduledThreadPoolExecutor(
                        replicationModule.getReplicatorThreadCount(),
                        new ThreadFactoryWithNamePrefix("bpc-core-replication")
                );
                // With remove-on-cancel, a future cancelled in _stopReplicationJob leaves the
                // executor queue at once instead of waiting there until its delay ends. The second
                // policy drops pending delayed runs when the executor shuts down.
                executorService.setRemoveOnCancelPolicy(true);
                executorService.setExecuteExistingDelayedTasksAfterShutdownPolicy(false);
            }

            // Runs while the lock is still held. Java monitors are reentrant, so the synchronized
            // blocks in startQueuedReplicationJobs and startReplicationJob do not deadlock.
            startQueuedReplicationJobs();
        }
    }

    @Override
    public void shutdownService() {
        LOGGER.info("shutdownService");

        // Jobs are stopped first, which cancels their futures and deletes their per-job Quartz
        // tasks, before shutdownNow interrupts any run still executing.
        stopAllReplicationJobs();

        if (executorService != null) {
            try {
                executorService.shutdownNow();
            } finally {
                // The finally clause nulls the field even if shutdownNow throws, so
                // getReplicationScheduler and setReplicatorThreadCount see no executor after
                // shutdown.
                executorService = null;
            }
        }

        // Deletes the whole tail_sync group and then the shadow_copy group. Each deletion is
        // wrapped on its own, so a missing Quartz service or a scheduler error is logged and the
        // rest of the shutdown still runs.
        try {
            quartzSchedulerServiceTracker.getService().deleteAllJobsOfGroup("tail_sync");
        } catch (Exception ex) {
            LOGGER.error("Error deleting the scheduled tail sync tasks.", ex);
        }

        try {
            quartzSchedulerServiceTracker.getService().deleteAllJobsOfGroup("shadow_copy");
        } catch (Exception ex) {
            LOGGER.error("Error deleting the scheduled shadow copy tasks.", ex);
        }

        BpcServicesTracker.stopAll(this);

        if (percolatorsExecutorService != null) {
            percolatorsExecutorService.shutdownNow();
        }

        if (consistencyCheckExecutorService != null) {
            consistencyCheckExecutorService.shutdownNow();
        }

        // After this, getLookupJoins and
        // getReplicationJobsLastUpdateTimestampOnRestartSaveIntervalInMinutes dereference a null
        // module, so they must not be called once the service is shut down.
        replicationModule = null;
    }

    @Override
    public void stopAllReplicationJobs() {
        LOGGER.info("stopAllReplicationJobs");
        synchronized (REPLICATION_JOBS_LOCK) {
            // Before initialize no job is running, so clearing the queue is all that stopping
            // means.
            if (!isInitialized) {
                queuedReplicationJobsBeforeInit.clear();
                return;
            }

            // Need a copy, since the jobs Map gets changed while we iterate over it.
            final Set<String> replicationJobIDs = new HashSet<>(jobs.keySet());

            // _stopReplicationJob removes each id from both maps and catches its own failures, so
            // one failing job does not prevent the others from being stopped.
            for (final String replicationJobID : replicationJobIDs) {
                _stopReplicationJob(replicationJobID);
            }

            // After the loop both maps should be empty. A leftover entry is only logged, and the
            // maps are cleared right after, so the manager ends with no tracked jobs either way.
            final boolean maps_still_contain_values = !(jobs.isEmpty() && replicationJobHandles.isEmpty());
            if (maps_still_contain_values) {
                LOGGER.error("BPC developers, there is a bug/problem in the replication ReplicationManagerImpl.stop() method.");
                LOGGER.error("- jobs.......................: {}", jobs.size());
                LOGGER.error("- replicationJobHandles......: {}", replicationJobHandles.size());
            }

            jobs.clear();
            replicationJobHandles.clear();
        }
    }

    @Override
    public void stopReplicationJob(String replicationJobId) {
        LOGGER.info("stopReplicationJob replicationJobId={}", replicationJobId);

        Objects.requireNonNull(replicationJobId, "'replicationJobId' must not be null");

        synchronized (REPLICATION_JOBS_LOCK) {
            if (!isInitialized) {
                queuedReplicationJobsBeforeInit.remove(replicationJobId);
                return;
            }

            _stopReplicationJob(replicationJobId);
        }
    }

    /**
     * On initialization, all replication jobs queued before the replicationManager initialization will be started.
     */
    private void startQueuedReplicationJobs() {
        synchronized (REPLICATION_JOBS_LOCK) {
            if (queuedReplicationJobsBeforeInit.isEmpty()) {
                return;
            }

            LOGGER.info("Starting replication jobs that have been queued before initialization.");

            // Each queued id is started on its own. A failure, such as an already-started job or a
            // not-found error from the module, is logged and written to the system audit log, and
            // the remaining ids still start.
            for (final String replicationJobId : queuedReplicationJobsBeforeInit) {
                try {
                    startReplicationJob(replicationJobId);
                } catch (Exception ex) {
                    LOGGER.error("Failed to process a start replication job event.", ex);
                    SystemAuditLog.error("ReplicationJobsOrchestration", "Failed to process a start replication job event.", null, ex.getMessage());
                }
            }

            // Cleared after the loop rather than removing ids inside it, since changing a HashSet
            // while iterating over it would throw ConcurrentModificationException.
            queuedReplicationJobsBeforeInit.clear();
        }
    }

    /**
     * Should be invoked only from within a synchronized block.
     */
    private void _stopReplicationJob(String replicationJobId) {
        LOGGER.info("_stopReplicationJob replicationJobId={}", replicationJobId);

        Objects.requireNonNull(replicationJobId, "'replicationJobId' must not be null");

        // cancel(true) interrupts a run that is executing at this moment. It returns false when
        // the future has already completed or been cancelled, which only produces a warning here.
        if (replicationJobHandles.containsKey(replicationJobId)) {
            try {
                final ScheduledFuture<?> replicationJobHandle = replicationJobHandles.get(replicationJobId);
                if (replicationJobHandle.cancel(true)) {
                    LOGGER.info("Running ReplicationJob '{}' canceled", replicationJobId);
                } else {
                    LOGGER.warn("Could not cancel the running ReplicationJob '{}'", replicationJobId);
                }
            } catch (Exception ex) {
                LOGGER.error("Failed to cancel the scheduled ReplicationJob '{}'.", replicationJobId, ex);
            } finally {
                // The handle is removed in finally, so a failing cancel still leaves no stale
                // entry behind.
                replicationJobHandles.remove(replicationJobId);
            }
        }

        if (jobs.containsKey(replicationJobId)) {
            try {
                final ReplicationJob replicationJobToStop = jobs.get(replicationJobId);
                // destroy runs after the future is cancelled, so no new scheduled run starts on a
                // job that is being torn down. The finally clause drops the map entry even if
                // destroy throws.
                replicationJobToStop.destroy();
            } catch (Exception ex) {
                LOGGER.error("Failed to destroy the ReplicationJob '{}'.", replicationJobId, ex);
            } finally {
                jobs.remove(replicationJobId);
            }
        }

        // These deletions run whether or not the id was in the maps, and each sits in its own try,
        // so one failing group does not skip the others. The group names must match those used in
        // the schedule methods below.
        try {
            quartzSchedulerServiceTracker.getService().deleteJob(replicationJobId, "tail_sync");
        } catch (Exception ex) {
            LOGGER.error("Failed to un-schedule the tail sync task of the ReplicationJob '{}'.", replicationJobId, ex);
        }

        try {
            quartzSchedulerServiceTracker.getService().deleteJob(replicationJobId, "shadow_copy");
        } catch (Exception ex) {
            LOGGER.error("Failed to un-schedule the shadow copy task of the ReplicationJob '{}'.", replicationJobId, ex);
        }

        for (String indexCleanupGroup : List.of("delete_old_documents", "force_merge")) {
            try {
                quartzSchedulerServiceTracker.getService().deleteJob(replicationJobId, indexCleanupGroup);
            } catch (Exception ex) {
                LOGGER.error("Failed to un-schedule the {} task of the ReplicationJob '{}'.", indexCleanupGroup, replicationJobId, ex);
            }
        }
    }

    @Override
    public ScheduledExecutorService getReplicationScheduler() {
        return executorService;
    }

    @Override
    public void setReplicatorThreadCount(Integer threadCount) {
        LOGGER.info("setReplicatorThreadCount replicatorThreadCount={}", threadCount);
        // Ignored when the count is null or no executor exists yet. A ScheduledThreadPoolExecutor
        // runs on its core threads, so the core pool size is the effective number of replication
        // threads. A negative value makes setCorePoolSize throw IllegalArgumentException.
        if (threadCount != null && executorService != null) {
            executorService.setCorePoolSize(threadCount);
        }
    }

    @Override
    public void startReplicationJob(String replicationJobId) throws ReplicationJobNotFoundException, ReplicationJobAlreadyStartedException {
        LOGGER.info("startReplicationJob replicationJobId={}", replicationJobId);

        Objects.requireNonNull(replicationJobId, "'replicationJobId' must not be null");

        synchronized (REPLICATION_JOBS_LOCK) {
            if (!isInitialized) {
                queuedReplicationJobsBeforeInit.add(replicationJobId);
                LOGGER.warn("Replication job with ID '{}' is queued, because the replication manager is not initialized yet.", replicationJobId);
                return;
            }

            // A job counts as started while its id is in jobs, so a second start throws until a
            // stop removes it.
            if (jobs.containsKey(replicationJobId)) {
                LOGGER.warn("Failed to start the replication job with the ID '{}', because it is already started.", replicationJobId);
                throw new ReplicationJobAlreadyStartedException(replicationJobId);
            }

            final ReplicationJob replicationJobToStart = replicationModule.getReplicationJob(replicationJobId);
            // If the module returns null, _startReplicationJob ignores it and this method returns
            // normally without starting anything.
            _startReplicationJob(replicationJobToStart);
        }
    }

    /**
     * Must be called with REPLICATION_JOBS_LOCK held, as both maps are modified here. A null job
     * is ignored.
     */
    private void _startReplicationJob(ReplicationJob job) {
        LOGGER.debug("_startReplicationJob job={}", job);

        if (job != null) {

            // add job to the replications list, set callback to get data when it
            // is finished and start schedule

            final String replicationJobId = job.getId();
            // The callback is set and the job is put into the map before scheduling, so even the
            // first run finds this manager as its callback.
            job.setCallback(this);
            jobs.put(replicationJobId, job);
            // Both settings are in seconds. With a fixed delay, each next run starts one interval
            // after the previous run ends, so runs of one job never overlap. For example, a delay
            // of 10 and an interval of 60 give a first run at 10 s; if that run takes 5 s, the
            // next starts at 75 s. As with any ScheduledExecutorService, an exception escaping run
            // stops all later runs of that future.
            final ScheduledFuture<?> replicationJobHandle = executorService.scheduleWithFixedDelay(
                    job,
                    job.getSettings().getReplicationDelay(),
                    job.getSettings().getReplicationInterval(),
                    TimeUnit.SECONDS
            );

            replicationJobHandles.put(replicationJobId, replicationJobHandle);

            // Schedule index cleanup tasks
            if (job.isEnabled()) {
                if (job.getIndexCleanup().isEnabled()) {

                    LOGGER.info("Scheduling the delete old documents task (index cleanup) for replication job: {}", job);
                    try {
                        scheduleDeleteOldDocumentsTask(job);
                    } catch (ServiceNotFoundException | SchedulerException ex) {
                        LOGGER.error("Failed to schedule the delete old documents task (index cleanup).", ex);
                    }

                    LOGGER.info("Scheduling the force merge task (index cleanup) for replication job: {}", job);
                    try {
                        scheduleForceMergeTask(job);
                    } catch (ServiceNotFoundException | SchedulerException ex) {
                        LOGGER.error("Failed to schedule the force merge task (index cleanup).", ex);
                    }
                } else {
                    LOGGER.info("Skipping index cleanup tasks scheduling, it is disabled for replication job: {}", job );
                }
            } else {
                LOGGER.info("Skipping index cleanup tasks scheduling, the related replication job is disabled: {}", job);
            }

            // Schedule shadow copy task
            if (job.isEnabled()) {
                if (job.getShadowCopy().isEnabled()) {
                    LOGGER.info("Scheduling shadow copy task for replication job: {}", job);

                    try {
                        scheduleShadowCopyTask(job);
                    } catch (ServiceNotFoundException | SchedulerException ex) {
                        LOGGER.error("Failed to schedule the shadow copy task.", ex);
                    }

                } else {
                    LOGGER.info("Skipping shadow copy task scheduling, it is disabled for replication job: {}", job );
                }
            } else {
                LOGGER.info("Skipping shadow copy task scheduling, the related replication job is disabled: {}", job);
            }

            // Schedule tail sync task
            if (job.isEnabled()) {
                if (job.getTailSync().isEnabled()) {
                    LOGGER.info("Scheduling tail sync task for replication job: {}", job);

                    try {
                        scheduleTailSyncTask(job);
                    } catch (ServiceNotFoundException | SchedulerException ex) {
                        LOGGER.error("Failed to schedule the tail sync task.", ex);
                    }

                } else {
                    LOGGER.info("Skipping tail sync scheduling, it is disabled for replication job: {}", job );
                }
            } else {
                LOGGER.info("Skipping tail sync task scheduling, the related replication job is disabled: {}", job);
            }
        }
    }

    private void scheduleDeleteOldDocumentsTask(ReplicationJob replicationJob) throws ServiceNotFoundException, SchedulerException {
        // The task finds the job object under the key "replicationJob" in its data map. The cron
        // pattern comes from the job's index cleanup settings.
        LOGGER.debug("scheduleDeleteOldDocumentsTask replicationJob=...");

        final JobDataMap jobDataMap = new JobDataMap();
        jobDataMap.setAllowsTransientData(true);
        jobDataMap.put("replicationJob", replicationJob);

        // Job name is the replication job id and the group is fixed, so each replication job has
        // at most one task per group. _stopReplicationJob deletes by (id, group) for the groups
        // "tail_sync", "shadow_copy", "delete_old_documents" and "force_merge", so those group
        // names must stay in step with the ones used when scheduling.
        final JobDetail deleteOldDocumentsTaskJob = JobBuilder.newJob(DeleteOldDocumentsTask.class)
                .withIdentity(JobKey.jobKey(replicationJob.getId(), "delete_old_documents"))
                .usingJobData(jobDataMap)
                .build();

        // The trigger uses its own group, "delete_old_documents_trigger", keyed by the same job
        // id, so the trigger keys of different tasks for one job do not collide.
        final CronTrigger deleteOldDocumentsTaskJobTrigger = TriggerBuilder.newTrigger()
                .withIdentity(TriggerKey.triggerKey(replicationJob.getId(), "delete_old_documents_trigger"))
                .withSchedule(CronScheduleBuilder.cronSchedule(replicationJob.getIndexCleanup().getDeleteOldDocumentsCronPattern()))
                .forJob(deleteOldDocumentsTaskJob)
                .build();

        quartzSchedulerServiceTracker.getService().scheduleJob(deleteOldDocumentsTaskJob, deleteOldDocumentsTaskJobTrigger);
    }

    private void scheduleForceMergeTask(ReplicationJob replicationJob) throws ServiceNotFoundException, SchedulerException {
        // Same structure as the delete old documents task, with group "force_merge", trigger group
        // "force_merge_trigger" and the force merge cron pattern.
        LOGGER.debug("scheduleForceMergeTask replicationJob=...");

        final JobDataMap jobDataMap = new JobDataMap();
        jobDataMap.setAllowsTransientData(true);
        jobDataMap.put("replicationJob", replicationJob);

        final JobDetail forceMergeTaskJob = JobBuilder.newJob(ForceMergeTask.class)
                .withIdentity(JobKey.jobKey(replicationJob.getId(), "force_merge"))
                .usingJobData(jobDataMap)
                .build();

        final CronTrigger forceMergeTaskJobTrigger = TriggerBuilder.newTrigger()
                .withIdentity(TriggerKey.triggerKey(replicationJob.getId(), "force_merge_trigger"))
                .withSchedule(CronScheduleBuilder.cronSchedule(replicationJob.getIndexCleanup().getForceMergeCronPattern()))
                .forJob(forceMergeTaskJob)
                .build();

        quartzSchedulerServiceTracker.getService().scheduleJob(forceMergeTaskJob, forceMergeTaskJobTrigger);
    }

    private void scheduleShadowCopyTask(ReplicationJob replicationJob) throws ServiceNotFoundException, SchedulerException {
        // Same structure again, with group "shadow_copy" and the cron pattern taken from the job's
        // shadow copy settings.
        LOGGER.debug("scheduleShadowCopyTask replicationJob=...");

        final JobDataMap jobDataMap = new JobDataMap();
        jobDataMap.setAllowsTransientData(true);
        jobDataMap.put("replicationJob", replicationJob);

        final JobDetail shadowCopyTaskJob = JobBuilder.newJob(ShadowCopyTask.class)
                .withIdentity(JobKey.jobKey(replicationJob.getId(), "shadow_copy"))
                .usingJobData(jobDataMap)
                .build();

        final CronTrigger shadowCopyTaskJobTrigger = TriggerBuilder.newTrigger()
                .withIdentity(TriggerKey.triggerKey(replicationJob.getId(), "shadow_copy_trigger"))
                .withSchedule(CronScheduleBuilder.cronSchedule(replicationJob.getShadowCopy().getCronPattern()))
                .forJob(shadowCopyTaskJob)
                .build();

        quartzSchedulerServiceTracker.getService().scheduleJob(shadowCopyTaskJob, shadowCopyTaskJobTrigger);
    }

    private void scheduleTailSyncTask(ReplicationJob replicationJob) throws ServiceNotFoundException, SchedulerException {
        // Unlike the other tasks, this data map also carries this manager under "callback", so the
        // tail sync task can reach the callback methods of this class.
        LOGGER.debug("scheduleTailSyncTask replicationJob=...");

        final JobDataMap jobDataMap = new JobDataMap();
        jobDataMap.setAllowsTransientData(true);
        jobDataMap.put("replicationJob", replicationJob);
        jobDataMap.put("callback", this);

        final JobDetail tailSyncTaskJob = JobBuilder.newJob(TailSyncTask.class)
                .withIdentity(JobKey.jobKey(replicationJob.getId(), "tail_sync"))
                .usingJobData(jobDataMap)
                .build();

        // withIdentity(name, group) builds the same kind of TriggerKey as TriggerKey.triggerKey
        // does in the other schedule methods.
        final CronTrigger tailSyncTaskJobTrigger = TriggerBuilder.newTrigger()
                .withIdentity(replicationJob.getId(), "tail_sync_trigger")
                .withSchedule(CronScheduleBuilder.cronSchedule(replicationJob.getTailSync().getCronPattern()))
                .forJob(tailSyncTaskJob)
                .build();

        quartzSchedulerServiceTracker.getService().scheduleJob(tailSyncTaskJob, tailSyncTaskJobTrigger);
    }

    @Override
    public void onFinished(final String replicationType, final ReplicationJob replicationJob, final PercolatorsProcessor percolatorsProcessor) {
        LOGGER.info("onFinished replicationType={}, replicationJob={}, percolatorsProcessor={}", replicationType, replicationJob, percolatorsProcessor);

        // when percolators processing is enabled
        if (percolatorsProcessor.existSomePercolators()) {
            // when percolators has found data
            if (percolatorsProcessor.hasData()) {

                // Percolators are processed in a separate thread pool, in order not to block replication threads.
                final Runnable percolatorsRunnable = new Runnable() {
                    @Override
                    public void run() {

                        try {
                            // The services are looked up inside the task, not when it is
                            // submitted. A missing service, an OpenSearch failure or any other
                            // exception is logged as a warning and discards only this batch of
                            // data.
                            PercolatorsManager percolatorsManager = percolatorsManagerTracker.getService(15);
                            OpenSearchService oss = openSearchServiceTracker.getService(15);

                            percolatorsManager.informClientsAboutReplicatedData(
                                    oss,
                                    replicationJob.getTarget().getIndex(),
                                    percolatorsProcessor
                            );

                        } catch (ServiceNotFoundException ex) {
                            LOGGER.warn("Failed to process the collected percolators data due to missing service.", ex);
                        } catch (OpenSearchRelatedException ex) {
                            LOGGER.warn("Failed to process the collected percolators data due to a OpenSearch failure.", ex);
                        } catch (Exception ex) {
                            LOGGER.warn("Failed to process the collected percolators data due to an unexpected error.", ex);
                        }
                    }
                };

                percolatorsExecutorService.submit(percolatorsRunnable);
            }
        }

        // Replication jobs consistency check, will be processed in a separate thread in order not to block other replication jobs.
        if ("replication".equals(replicationType)) {
            final ConsistencyCheck consistencyCheck = replicationJob.getConsistencyCheck();

            // Submit consistency checks to thread.
            if (consistencyCheck.isEnabled() && !consistencyCheck.isRunning()) {
                // A check runs when the job count is a multiple of the frequency. With a frequency
                // of 5, counts 5, 10 and 15 submit a check, while a count of 7 does not. The
                // frequency must not be zero, because integer modulo by zero throws
                // ArithmeticException.
                if (replicationJob.getStats().getJobCount() % consistencyCheck.getConsistencyCheckFrequency() == 0) {
                    final Runnable consistencyCheckRunnable = new Runnable() {
                        @Override
                        public void run() {

                            try {
                                final DatabaseManager databaseManager = databaseManagerTracker.getService(15);
                                final OpenSearchService oss = openSearchServiceTracker.getService(15);

                                // Make sure the target index recent changes are ready for search.
                                try {
                                    oss.flushIndices(replicationJob.getTarget().getIndex());
                                } catch (OpenSearchRelatedException ignore) {
                                    // A failed flush is ignored, the consistency check runs anyway.
                                }

                                try {
                                    // started and the finally call to stopped bracket the work, so
                                    // the running flag is cleared even when the check fails. A
                                    // successful check stores its result and raises the run count;
                                    // a failed one only raises the error count.
                                    consistencyCheck.started();

                                    DataSource dataSource = databaseManager.getDataSource(replicationJob.getSource().getDataSourceName());
                                    ConsistencyCheckTask consistencyCheckTask = new ConsistencyCheckTask(replicationJob.getId(), replicationJob.getSettings(), replicationJob.getSource(), replicationJob.getTarget(), dataSource, oss);
                                    ConsistencyCheckResult consistencyCheckResult = consistencyCheckTask.process();

                                    consistencyCheck.setLastRunResult(consistencyCheckResult);
                                    consistencyCheck.increaseRunCount();

                                    LOGGER.info("{}: Replication job result is consistent: {}", replicationJob.getId(), consistencyCheckResult.areSourceAndTargetConsistent());
                                } catch (Exception ex) {
                                    LOGGER.error("Failed to perform the replication job consistency check.", ex);
                                    consistencyCheck.increaseErrorCount();
                                } finally {
                                    consistencyCheck.stopped();
                                }
                            } catch (ServiceNotFoundException ex) {
                                // A missing service is caught before started is called, so no
                                // counter or running flag changes in that case.
                                LOGGER.warn("Failed to perform the replication job consistency check due to missing service.", ex);
                            }
                        }
                    };

                    consistencyCheckExecutorService.submit(consistencyCheckRunnable);
                }
            }
        }
    }

    @Override
    public OpenSearchService getOpenSearchService() throws ServiceNotFoundException {
        LOGGER.debug("getOpenSearchService");
        return openSearchServiceTracker.getService();
    }

    @Override
    public Connection getDatabaseConnection(ReplicationJob replicationJob) throws ServiceNotFoundException, DataSourceNotFoundException, SQLException {
        LOGGER.debug("getDatabaseConnection replicationJob=...");
        String dataSourceName = replicationJob.getSource().getDataSourceName();
        final DataSource dataSource = databaseManagerTracker.getService().getDataSource(dataSourceName);
        return dataSource.getConnection();
    }

    @Override
    public LookupJoins getLookupJoins(ReplicationJob replicationJob) {
        LOGGER.debug("getLookupJoins replicationJob=...");
        // Reads replicationModule, so it is valid only between initialize and shutdownService.
        return replicationModule.getLookupJoinsOfReplicationJob(replicationJob.getId());
    }

    @Override
    public Set<Percolator> getAllValidPercolatorsFromIndex(OpenSearchService oss, String index) throws ServiceNotFoundException {
        LOGGER.debug("getAllValidPercolatorsFromIndex oss=..., index={}", index);
        return percolatorsManagerTracker.getService().getAllValidPercolatorsFromIndex(oss, index);
    }

    @Override
    public void persistReplicationJobLogData(ReplicationJobLogData replicationJobLogData) {
        LOGGER.debug("persistReplicationJobLogData replicationJobsLogData=...");
        try {
            final ReplicationJobsLogService replicationJobsLogService = replicationJobsLogServiceTracker.getService();
            replicationJobsLogService.log(replicationJobLogData);
        } catch (Exception ex) {
            LOGGER.warn("Failed to persist the replication job log data.", ex);
        }
    }

    @Override
    public void logTailsyncData(TailsyncLogData tailsyncLogData) {
        // Like persistReplicationJobLogData, this swallows every exception after logging it.
        LOGGER.debug("logTailsyncData tailsyncLogData=...");
        try {
            final TailsyncLogService tailsyncLogService = tailsyncLogServiceBpcServicesTracker.getService();
            tailsyncLogService.log(tailsyncLogData);
        } catch (Exception ex) {
            LOGGER.warn("Failed to log the tailsync log data.", ex);
        }
    }

    @Override
    public int getReplicationJobsLastUpdateTimestampOnRestartSaveIntervalInMinutes() {
        LOGGER.debug("getReplicationJobsLastUpdateTimestampOnRestartSaveIntervalInMinutes");
        // Delegates to the module, so it needs initialize to have run and shutdownService not to
        // have run yet.
        return replicationModule.getReplicationJobsLastUpdateTimestampOnRestartSaveIntervalInMinutes();
    }

    @Override
    @NotNull
    public List<ReplicationJob> getJobs() {

        // The list itself is detached from the map, but it holds the same job objects, so their
        // state keeps changing while the caller reads them.
        synchronized (REPLICATION_JOBS_LOCK) {
            // Copying under the lock gives a thread safe snapshot of the jobs.
            return new ArrayList<>(jobs.values());
        }
    }

    @Override
    public void forcedStartOfReplicationJob(String replicationJobId) throws ReplicationJobException {
        LOGGER.info("forcedStartOfReplicationJob replicationJobId={}", replicationJobId);

        Objects.requireNonNull(replicationJobId, "'replicationJobId' must not be null");

        // The map is read under the lock, but the job runs outside it, so a long run blocks no
        // start or stop of other jobs.
        final ReplicationJob replicationJob;
        synchronized (REPLICATION_JOBS_LOCK) {
            replicationJob = jobs.get(replicationJobId);
        }

        if (replicationJob != null) {

            // Checks run in a fixed order: disabled, then already running, then shadow copy
            // running. The first condition that fails decides which error code the caller gets.
            if (!replicationJob.isEnabled()) {
                throw new ReplicationJobException(CoreErrorCode.REPLICATION_JOB_DISABLED, "Replication job is disabled.");
            }

            if (replicationJob.getStats().isRunning()) {
                throw new ReplicationJobException(CoreErrorCode.REPLICATION_JOB_ALREADY_RUNNING, "Replication job is running at the moment.");
            }

            final ShadowCopy shadowCopy = replicationJob.getShadowCopy();

            // A job without shadow copy settings, or with shadow copy disabled, passes this check.
            if (shadowCopy != null) {
                if (shadowCopy.isEnabled()) {
                    if (shadowCopy.isRunning()) {
                        throw new ReplicationJobException(CoreErrorCode.REPLICATION_JOB_SHADOW_COPY_RUNNING, "Replication job cannot be started due to running shadow copy task.");
                    }
                }
            }

            replicationJob.run();

        } else {
            LOGGER.warn("The forced start of replication job '{}' is not possible, because it is not running on this server.", replicationJobId);
        }
    }

    @Override
    public void restartOfReplicationJob(String replicationJobId) throws OpenSearchRelatedException, ServiceNotFoundException {
        LOGGER.info("restartOfReplicationJob replicationJobId={}", replicationJobId);

        Objects.requireNonNull(replicationJobId, "'replicationJobId' must not be null");

        synchronized (REPLICATION_JOBS_LOCK) {
            if (jobs.containsKey(replicationJobId)) {
                final ReplicationJob replicationJob = jobs.get(replicationJobId);
                replicationJob.resetLastUpdateTimestampOnRestart();
            } else {
                LOGGER.warn("Restarting the replication job '{}' is not possible, because it is not running on this server.", replicationJobId);
            }
        }
    }

    @Override
    public void manualStartOfTailsync(String replicationJobId) {
        LOGGER.info("manualStartOfTailsync replicationJobId={}", replicationJobId);

        Objects.requireNonNull(replicationJobId, "'replicationJobId' must not be null");

        synchronized (REPLICATION_JOBS_LOCK) {
            if (!jobs.containsKey(replicationJobId)) {
                LOGGER.warn("Manually starting the tailsync for replication job '{}' is not possible, because it is not running on this server.", replicationJobId );
                return;
            }

            final ReplicationJob replicationJob = jobs.get(replicationJobId);

            // Check whether the replication job is disabled.
            if (!replicationJob.isEnabled()) {
                LOGGER.info("Skipping manual tail sync, the related replication job is disabled: {}", replicationJob);
                return;
            }

            // Check whether the tailsync feature is disabled.
            if (!replicationJob.getTailSync().isEnabled()) {
                LOGGER.info("Skipping manual tail sync, it is disabled for replication job: {}", replicationJob );

                ///////////////////////////////////////////////////////////////////////////////////////////////////
                // Trigger a one time manual run of tail sync task. Even for the case,
                // when the original tail sync task is disabled.
                ///////////////////////////////////////////////////////////////////////////////////////////////////

                final JobDataMap jobDataMap = new JobDataMap();
                jobDataMap.setAllowsTransientData(true);
                jobDataMap.put("replicationJob", replicationJob);
                jobDataMap.put("callback", this);
                jobDataMap.put("isManualStart", true);

                final JobDetail manualTailSyncTaskJob = JobBuilder.newJob(TailSyncTask.class)
                        .withIdentity(JobKey.jobKey(replicationJobId, "tail_sync_manual_start"))
                        .usingJobData(jobDataMap)
                        .build();

                // startNow with no schedule fires the trigger once, right away. If a job with the
                // same key is still stored in Quartz, scheduleJob fails with a SchedulerException,
                // which is logged below.
                final Trigger tailSyncRunOnceTrigger = TriggerBuilder.newTrigger()
                        .withIdentity(replicationJobId, "tail_sync_manual_start_trigger")
                        .startNow()
                        .forJob(manualTailSyncTaskJob)
                        .build();

                try {
                    quartzSchedulerServiceTracker.getService().scheduleJob(manualTailSyncTaskJob, tailSyncRunOnceTrigger);
                } catch (ServiceNotFoundException | SchedulerException ex) {
                    LOGGER.error("Failed to manually schedule the tail sync task job.", ex);
                }

                return;
            }

            ///////////////////////////////////////////////////////////////////////////////////////////////////
            // Tail sync is enabled, let's trigger manual run of existing job.
            ///////////////////////////////////////////////////////////////////////////////////////////////////

            LOGGER.info("Manual tail sync task for replication job: {}", replicationJob);
            // With tail sync enabled, no new job is built. The existing (id, "tail_sync") job is
            // started through the scheduler service, with "isManualStart" = true passed as
            // additional data.
            try {
                final JobDataMap additionalDataMap = new JobDataMap();
                additionalDataMap.put("isManualStart", true);
                final QuartzSchedulerService tsSchedulerService = quartzSchedulerServiceTracker.getService();
                tsSchedulerService.manuallyStartJob(replicationJobId, "tail_sync", additionalDataMap);
            } catch (ServiceNotFoundException | SchedulerException ex) {
                LOGGER.error("Failed to manually schedule the tail sync task job.", ex);
            }
        }
    }
}
