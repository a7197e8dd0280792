/*
 * Runs as a Quartz job that deletes documents from a replication job's target OpenSearch index
 * when their last-update column is older than the job's replication start date. execute reads the
 * ReplicationJob from the job data and returns early if a delete or force merge of that job is
 * flagged as running, or if the job or its cleanup is disabled. Otherwise it gets the OpenSearch
 * service and calls performDeleteOldDocuments. That method records its running flag and run times
 * on the job's IndexCleanup, where ForceMergeTask reads them, and clears the flag in a finally
 * block.
 */
package de.solnotor.bpc.core.replicator.indexcleanup;

import de.solnotor.bpc.api.BpcServicesTracker;
import de.solnotor.bpc.api.exception.ServiceNotFoundException;
import de.solnotor.bpc.api.service.OpenSearchService;
import de.solnotor.bpc.core.replicator.OpenSearchHandler;
import de.solnotor.bpc.core.replicator.ReplicationJob;
import de.solnotor.bpc.core.replicator.ReplicationJobSettings;
import de.solnotor.bpc.core.replicator.ReplicationSource;
import de.solnotor.bpc.core.replicator.ReplicationTarget;

import java.sql.Timestamp;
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
public class DeleteOldDocumentsTask implements InterruptableJob {

  private static final Logger LOGGER = LogManager.getLogger(DeleteOldDocumentsTask.class);

  private String replicationJobId;

  /**
   * Set by interrupt and read only once in performDeleteOldDocuments, before the delete starts, so
   * an interrupt after that point does not stop a delete already sent.
   */
  private boolean cancelled = false;

  public DeleteOldDocumentsTask() {
  }

  /**
   * Lets performDeleteOldDocuments be called directly with a known id for log messages; execute
   * replaces the id with the one from the job data.
   */
  public DeleteOldDocumentsTask(String replicationJobId) {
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
    // The job data must hold the ReplicationJob under this key; every later step, including the id
    // in log messages, comes from it.
    ReplicationJob replicationJob = (ReplicationJob)jobDataMap.get("replicationJob");

    this.replicationJobId = replicationJob.getId();
    LOGGER.info("{}: execute context={}", this.replicationJobId, context);

    // The bundle context of this class is what the service tracker below uses to find the
    // OpenSearch service.
    BundleContext bundleContext = FrameworkUtil.getBundle(DeleteOldDocumentsTask.class).getBundleContext();

    IndexCleanup indexCleanup = replicationJob.getIndexCleanup();

    // prevent/skip parallel execution of delete old documents and force merge task of same job
    if (indexCleanup.isDeleteOldDocumentsRunning() || indexCleanup.isForceMergeRunning()) {
      LOGGER.warn("{}: Skipping the delete old documents task execution. There is already a running task for the source index/alias: {}", this.replicationJobId, replicationJob.getTarget().getIndex());
      return;
    }
    // A disabled job or disabled cleanup ends the run before the running flag or run times are
    // touched.
    if (!replicationJob.isEnabled()) {
      LOGGER.warn("{}: Skipping the delete old documents task execution. The related replication job is disabled.", this.replicationJobId);
      return;
    }
    if (!indexCleanup.isEnabled()) {
      LOGGER.warn("{}: Skipping the delete old documents task execution. It is disabled.", this.replicationJobId);
      return;
    }

    // Try-with-resources closes the tracker when the delete ends, also when it throws.
    try (BpcServicesTracker<OpenSearchService> openSearchServiceTracker = new BpcServicesTracker<>(bundleContext, OpenSearchService.class)) {
      OpenSearchService oss = openSearchServiceTracker.getService();

      performDeleteOldDocuments(oss, indexCleanup, replicationJob.getSettings(), replicationJob.getSource(), replicationJob.getTarget());

    } catch (ServiceNotFoundException ex) {
      // Only the lookup failure's message is kept, and the unchecked IndexCleanupException leaves
      // execute instead of a JobExecutionException.
      throw new IndexCleanupException("Failed to get the OpenSearch service: " + ex.getMessage());
    }
  }

  public void performDeleteOldDocuments(OpenSearchService oss, IndexCleanup indexCleanup, ReplicationJobSettings replicationJobSettings, ReplicationSource replicationSource, ReplicationTarget replicationTarget) {

    LOGGER.info("{}: performDeleteOldDocuments oss=..., indexCleanup=..., replicationJobSettings=..., replicationSource=..., replicationTarget=...", this.replicationJobId);

    // Setting the flag before any work makes a ForceMergeTask of the same job skip while this
    // runs; clearing the end time lets a null end mark a run in progress.
    indexCleanup.setDeleteOldDocumentsRunning(true);
    indexCleanup.setDeleteOldDocumentsLastRunStart(new Date());
    indexCleanup.setDeleteOldDocumentsLastRunEnd(null);

    try {
      if (oss.existsIndex(replicationTarget.getIndex())) {

        if (isCancelled()) {
          LOGGER.warn("{}: Forced stop/termination of delete old documents task: {}", this.replicationJobId, replicationTarget.getIndex());
          // Returning here still runs the finally block, so the flag is cleared and an end time
          // recorded.
          return;
        }

        OpenSearchHandler osHandler = new OpenSearchHandler(oss, replicationTarget, this.replicationJobId);
        Date replicationStartDate = replicationJobSettings.getReplicationStartDateAsDate();
        // The cutoff keeps the same epoch milliseconds as the start date, only typed as a SQL
        // Timestamp for the handler.
        Timestamp deleteOlderThanTimestamp = new Timestamp(replicationStartDate.getTime());
        LOGGER.info("{}: Replication start date: {} = {}", this.replicationJobId, replicationStartDate, replicationStartDate.getTime());

        osHandler.deleteDocumentsOlderThan(replicationSource.getLastUpdateColumn(), deleteOlderThanTimestamp);

      } else {
        LOGGER.info("{}: Nothing to do, the target index {} does not exist. Regular replication must run first.", this.replicationJobId, replicationTarget.getIndex());
      }
    } catch (Throwable ex) {
      LOGGER.error("{}: Unexpectedly failed to perform the delete old documents task.", this.replicationJobId, ex);
      // Any Throwable, Errors included, is logged with its stack trace and rethrown carrying only
      // its message.
      throw new IndexCleanupException("Failed to perform the delete old documents task: " + ex.getMessage());
    } finally {
      // Runs after success, early return and failure alike, so a finished or failed run does not
      // keep blocking later runs of either task.
      indexCleanup.setDeleteOldDocumentsRunning(false);
      indexCleanup.setDeleteOldDocumentsLastRunEnd(new Date());
    }
  }

}
