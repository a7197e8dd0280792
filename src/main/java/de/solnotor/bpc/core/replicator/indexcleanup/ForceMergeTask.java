/*
 * Runs as a Quartz job that force merges a replication job's target OpenSearch index. execute
 * reads the ReplicationJob from the job data and returns early if a delete or force merge of that
 * job is flagged as running, or if the job or its cleanup is disabled. Otherwise it gets the
 * OpenSearch service and calls performForceMerge. That method records its running flag and run
 * times on the job's shared IndexCleanup, where DeleteOldDocumentsTask reads them, and clears the
 * flag in a finally block.
 */
package de.solnotor.bpc.core.replicator.indexcleanup;

import de.solnotor.bpc.api.BpcServicesTracker;
import de.solnotor.bpc.api.exception.ServiceNotFoundException;
import de.solnotor.bpc.api.service.OpenSearchService;
import de.solnotor.bpc.core.replicator.OpenSearchHandler;
import de.solnotor.bpc.core.replicator.ReplicationJob;
import de.solnotor.bpc.core.replicator.ReplicationTarget;

import java.util.Date;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.osgi.framework.BundleContext;
import org.osgi.framework.FrameworkUtil;
import org.quartz.DisallowConcurrentExecution;
import org.quartz.InterruptableJob;
import org.quartz.JobDataMap;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;
import org.quartz.UnableToInterruptJobException;

@DisallowConcurrentExecution
public class ForceMergeTask implements InterruptableJob {

  private static final Logger LOGGER = LogManager.getLogger(ForceMergeTask.class);

  private String replicationJobId;

  /**
   * Set by interrupt and read only once, before the merge is started, so a later interrupt does
   * not stop a merge in progress.
   */
  private boolean cancelled = false;

  public ForceMergeTask() {
  }

  public ForceMergeTask(String replicationJobId) {
    this.replicationJobId = replicationJobId;
  }

  public boolean isCancelled() {
    return this.cancelled;
  }

  public void interrupt() throws UnableToInterruptJobException {
    LOGGER.info("{}: interrupt", this.replicationJobId);
    this.cancelled = true;
  }

  public void execute(final JobExecutionContext context) throws JobExecutionException {

    JobDataMap jobDataMap = context.getJobDetail().getJobDataMap();
    // The job data must hold the ReplicationJob under this key; the id, target and cleanup
    // settings all come from it.
    ReplicationJob replicationJob = (ReplicationJob)jobDataMap.get("replicationJob");

    this.replicationJobId = replicationJob.getId();
    LOGGER.info("{}: execute context={}", this.replicationJobId, context);

    BundleContext bundleContext = FrameworkUtil.getBundle(ForceMergeTask.class).getBundleContext();

    IndexCleanup indexCleanup = replicationJob.getIndexCleanup();

    // prevent/skip parallel execution of delete old documents and force merge task of same job
    if (indexCleanup.isDeleteOldDocumentsRunning() || indexCleanup.isForceMergeRunning()) {
      LOGGER.warn("{}: Skipping the force merge task execution. There is already a running task for the source index/alias: {}", this.replicationJobId, replicationJob.getTarget().getIndex());
      return;
    }
    // A disabled job or cleanup ends the run without setting the running flag or run times.
    if (!replicationJob.isEnabled()) {
      LOGGER.warn("{}: Skipping the force merge task execution. The related replication job is disabled.", this.replicationJobId);
      return;
    }
    if (!indexCleanup.isEnabled()) {
      LOGGER.warn("{}: Skipping the force merge task execution. It is disabled.", this.replicationJobId);
      return;
    }

    try (BpcServicesTracker<OpenSearchService> openSearchServiceTracker = new BpcServicesTracker<>(bundleContext, OpenSearchService.class)) {
      OpenSearchService oss = openSearchServiceTracker.getService();

      performForceMerge(oss, indexCleanup, replicationJob.getTarget());

    } catch (ServiceNotFoundException ex) {
      // Only the message of the lookup failure is kept in the unchecked exception.
      throw new IndexCleanupException("Failed to get the OpenSearch service: " + ex.getMessage());
    }
  }

  public void performForceMerge(OpenSearchService oss, IndexCleanup indexCleanup, ReplicationTarget replicationTarget) {

    LOGGER.info("{}: performForceMerge oss=..., indexCleanup=..., replicationTarget=...", this.replicationJobId);

    // The flag is set before any work so a delete task of the same job skips meanwhile; a null end
    // time marks the run as in progress.
    indexCleanup.setForceMergeRunning(true);
    indexCleanup.setForceMergeLastRunStart(new Date());
    indexCleanup.setForceMergeLastRunEnd(null);

    try {
      if (oss.existsIndex(replicationTarget.getIndex())) {

        if (isCancelled()) {
          LOGGER.warn("{}: Forced stop/termination of force merge task: {}", this.replicationJobId, replicationTarget.getIndex());
          // The finally block still runs after this return and clears the flag.
          return;
        }

        OpenSearchHandler osHandler = new OpenSearchHandler(oss, replicationTarget, this.replicationJobId);
        // Only the target from the replication job is needed here; the merge itself is left to the
        // handler.
        osHandler.executeForceMerge();

      } else {
        LOGGER.info("{}: Nothing to do, the target index {} does not exist. Regular replication must run first.", this.replicationJobId, replicationTarget.getIndex());
      }
    } catch (Throwable ex) {
      LOGGER.error("{}: Unexpectedly failed to execute the force merge task.", this.replicationJobId, ex);
      // Any Throwable is logged with its stack trace and rethrown with only its message.
      throw new IndexCleanupException("Failed to execute the force merge task: " + ex.getMessage());
    } finally {
      // Runs on every exit path, so a failed merge does not block later runs of either task.
      indexCleanup.setForceMergeRunning(false);
      indexCleanup.setForceMergeLastRunEnd(new Date());
    }
  }

}
