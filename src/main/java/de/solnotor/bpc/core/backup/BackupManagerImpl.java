package de.solnotor.bpc.core.backup;

import de.solnotor.bpc.api.BackupManager;
import de.solnotor.bpc.api.service.OpenSearchService;
import de.solnotor.bpc.api.service.QuartzSchedulerService;

import java.io.IOException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.opensearch.OpenSearchException;
import org.quartz.CronScheduleBuilder;
import org.quartz.JobBuilder;
import org.quartz.SchedulerException;
import org.quartz.TriggerBuilder;

/**
 * Creates the backup snapshot repository of the program, a file-system repository under
 * OpenSearch's {@code path.repo}, and schedules its nightly cleanup by
 * {@link CleanupBpcBackupRepositoryJob}.
 */
public class BackupManagerImpl implements BackupManager {

    private static final Logger LOGGER = LogManager.getLogger(BackupManagerImpl.class);

    public static final String BACKUP_REPOSITORY = "bpc-backup";
    public static final String CLEANUP_JOB_GROUP = "backup_repository_cleanup";
    private static final String CLEANUP_CRON_PATTERN = "0 30 3 * * ?";

    private final OpenSearchService oss;
    private final QuartzSchedulerService quartzSchedulerService;

    public BackupManagerImpl(OpenSearchService oss, QuartzSchedulerService quartzSchedulerService) {
        this.oss = oss;
        this.quartzSchedulerService = quartzSchedulerService;
    }

    public void initialize() {
        try {
            new Snapshotter(oss).createRepository(BACKUP_REPOSITORY);
            quartzSchedulerService.scheduleJob(
                    JobBuilder.newJob(CleanupBpcBackupRepositoryJob.class)
                            .withIdentity(BACKUP_REPOSITORY, CLEANUP_JOB_GROUP)
                            .usingJobData("backupRepository", BACKUP_REPOSITORY)
                            .build(),
                    TriggerBuilder.newTrigger()
                            .withIdentity(BACKUP_REPOSITORY, CLEANUP_JOB_GROUP + "_trigger")
                            .withSchedule(CronScheduleBuilder.cronSchedule(CLEANUP_CRON_PATTERN))
                            .build());
        } catch (IOException | OpenSearchException | SchedulerException ex) {
            LOGGER.error("Failed to set up the backup repository '{}' and its cleanup.", BACKUP_REPOSITORY, ex);
        }
    }
}
