/*
 * Cleans up the snapshot repository named in the Quartz job data under "backupRepository". Each
 * run looks up OpenSearchService and CoreBundleConfiguration through trackers built on this
 * bundle's context. If maintenance mode is enabled, the run is skipped and an audit entry is
 * written. Otherwise Snapshotter.cleanupRepository runs and the deleted blob and byte counts are
 * written to the system audit log. Failures are logged and audited, not thrown to Quartz.
 */
package de.solnotor.bpc.core.backup;

import de.solnotor.bpc.api.BpcServicesTracker;
import de.solnotor.bpc.api.CoreBundleConfiguration;
import de.solnotor.bpc.api.auditlog.SystemAuditLog;
import de.solnotor.bpc.api.service.OpenSearchService;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.opensearch.repositories.RepositoryCleanupResult;
import org.osgi.framework.BundleContext;
import org.osgi.framework.FrameworkUtil;
import org.quartz.Job;
import org.quartz.JobDataMap;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;

public class CleanupBpcBackupRepositoryJob implements Job
{
    private static final Logger LOGGER = LogManager.getLogger(CleanupBpcBackupRepositoryJob.class);

    private BpcServicesTracker<OpenSearchService> openSearchServiceTracker;
    private BpcServicesTracker<CoreBundleConfiguration> coreBundleConfigurationTracker;

    @Override
    public void execute(JobExecutionContext context) throws JobExecutionException
    {
        JobDataMap jobDataMap = context.getJobDetail().getJobDataMap();
        // A missing key gives null, which shows up as "null" in the log and audit text. A value
        // that is not a String fails the cast before the try block, so it is not audited.
        String backupRepository = (String) jobDataMap.get("backupRepository");
        LOGGER.info("{}: execute context={}", backupRepository, context);

        BundleContext bundleContext = FrameworkUtil.getBundle(CleanupBpcBackupRepositoryJob.class).getBundleContext();

        try
        {
            // The trackers are built inside the try, so a failure here is audited and the stopAll
            // call in finally still runs.
            openSearchServiceTracker = new BpcServicesTracker<>(bundleContext, OpenSearchService.class);
            coreBundleConfigurationTracker = new BpcServicesTracker<>(bundleContext, CoreBundleConfiguration.class);

            OpenSearchService oss = openSearchServiceTracker.getService();
            CoreBundleConfiguration coreBundleConfiguration = coreBundleConfigurationTracker.getService();

            // Both services are fetched before this check, so a missing service fails the run even
            // when maintenance mode would have skipped it.
            if (coreBundleConfiguration.isMaintenanceModeEnabled())
            {
                LOGGER.info("Skipping the cleanup of the backup repository '" + backupRepository + "' due to enabled maintenance mode.");
                SystemAuditLog.info("BackupRepositoryCleanup", "Cleanup of the backup repository '" + backupRepository + "' has been skipped due to enabled maintenance mode.");
                return;
            }

            Snapshotter snapshotter = new Snapshotter(oss);
            RepositoryCleanupResult repositoryCleanupResult = snapshotter.cleanupRepository(backupRepository);

            SystemAuditLog.info("BackupRepositoryCleanup", "The backup repository '" + backupRepository + "' has been cleaned. Deleted blobs: " + repositoryCleanupResult.blobs() + ", deleted bytes: " + repositoryCleanupResult.bytes());
        }
        catch (Exception ex)
        {
            // The exception is not rethrown, so Quartz treats the run as finished normally. Only
            // the message goes to the audit log.
            LOGGER.error("{}: failed to perform the backup repository cleanup", backupRepository, ex);
            SystemAuditLog.error("BackupRepositoryCleanup", "Cleanup of the backup repository '" + backupRepository + "' failed: " + ex.getMessage());
        }
        finally
        {
            // In finally, so it runs after a skip, a success or a failure.
            BpcServicesTracker.stopAll(this);
        }
    }
}
