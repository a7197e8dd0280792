/*
 * Wraps one Quartz scheduler, taken from StdSchedulerFactory's default scheduler, which the
 * constructor creates and starts before any job method can be called. Every job method hands its
 * work straight to that scheduler, building a JobKey from the name and group where needed.
 * shutdownService stops the scheduler without waiting for running jobs and sets the field to null,
 * so job methods must not be called after it. Group-wide deletion goes through the single-key
 * deleteJob, so each job gets the same interrupt-then-delete handling.
 */
package de.solnotor.bpc.core.service;

import de.solnotor.bpc.api.BpcService;
import de.solnotor.bpc.api.service.QuartzSchedulerService;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.osgi.framework.BundleContext;
import org.quartz.JobDataMap;
import org.quartz.JobDetail;
import org.quartz.JobKey;
import org.quartz.Scheduler;
import org.quartz.SchedulerException;
import org.quartz.Trigger;
import org.quartz.impl.StdSchedulerFactory;
import org.quartz.impl.matchers.GroupMatcher;

public class QuartzSchedulerServiceImpl implements QuartzSchedulerService, BpcService {

    private static final Logger LOGGER = LogManager.getLogger(QuartzSchedulerServiceImpl.class);

    private final BundleContext bundleContext;

    /**
     * Null only before initializeScheduler succeeds and after shutdownScheduler; the job methods
     * use it without a null check.
     */
    private Scheduler scheduler;

    public QuartzSchedulerServiceImpl(final BundleContext bundleContext) {
        LOGGER.debug("QuartzSchedulerServiceImpl bundleContext={}", bundleContext);
        this.bundleContext = bundleContext;

        initializeScheduler();
    }

    @Override
    public BundleContext getBundleContext() {
        return this.bundleContext;
    }

    @Override
    public void shutdownService() {
        LOGGER.debug("shutdownService");
        shutdownScheduler();
    }

    private void initializeScheduler() {
        LOGGER.debug("initializeScheduler");
        // Initialize and start the scheduler
        if (this.scheduler == null) {
            try {
                this.scheduler = StdSchedulerFactory.getDefaultScheduler();
                // Triggers do not fire until start() is called; jobs scheduled before that just
                // wait.
                this.scheduler.start();

            } catch (SchedulerException ex) {
                LOGGER.error("Failed to initialize the quartz scheduler.", ex);
                // Without a scheduler the service cannot work, so it is not created.
                throw new IllegalStateException("Failed to initialize the quartz scheduler.", ex);
            }
        }
    }

    private void shutdownScheduler() {
        LOGGER.debug("shutdownScheduler");
        if (this.scheduler != null) {
            try {
                if (!this.scheduler.isShutdown()) {
                    // Passing false makes shutdown return at once instead of waiting for executing
                    // jobs to complete.
                    this.scheduler.shutdown(false);
                }
            } catch (SchedulerException ex) {
                LOGGER.error("Failed to stop/shutdown the quartz scheduler.", ex);
            } finally {
                // Cleared in finally so that a failed shutdown still leaves the service stopped,
                // and a second call finds null and does nothing.
                this.scheduler = null;
            }
        }
    }

    @Override
    public void scheduleJob(JobDetail jobDetail, Trigger trigger) throws SchedulerException {
        LOGGER.debug("scheduleJob jobDetail={}, trigger={}", jobDetail, trigger);
        this.scheduler.scheduleJob(jobDetail, trigger);
    }

    @Override
    public void manuallyStartJob(String jobName, String jobGroup) throws SchedulerException {
        LOGGER.debug("manuallyStartJob jobName={}, jobGroup={}", jobName, jobGroup);
        // triggerJob fires the stored job once, right now, apart from its own triggers; the job
        // must already exist under this key.
        this.scheduler.triggerJob(new JobKey(jobName, jobGroup));
    }

    @Override
    public void manuallyStartJob(String jobName, String jobGroup, JobDataMap additionalJobData)
            throws SchedulerException {
        LOGGER.debug("manuallyStartJob jobName={}, jobGroup={}, additionalJobData=...", jobName, jobGroup);
        // The extra data goes onto the one-off trigger, so it applies only to this run and leaves
        // the stored JobDetail's map unchanged.
        this.scheduler.triggerJob(new JobKey(jobName, jobGroup), additionalJobData);
    }

    @Override
    public void deleteJob(String jobName, String jobGroup) throws SchedulerException {
        LOGGER.debug("deleteJob jobName={}, jobGroup={}", jobName, jobGroup);
        // A null group here gives a key in Quartz's default group.
        JobKey jobKey = JobKey.jobKey(jobName, jobGroup);

        deleteJob(jobKey);
    }

    @Override
    public void deleteJob(JobKey jobKey) throws SchedulerException {
        LOGGER.debug("deleteJob jobKey={}", jobKey);
        // The existence check turns an unknown key into a no-op. Interrupting first asks any
        // running instances to stop before the job and its triggers are removed.
        if (this.scheduler.checkExists(jobKey)) {
            this.scheduler.interrupt(jobKey);
            this.scheduler.deleteJob(jobKey);
        }
    }

    @Override
    public void deleteAllJobsOfGroup(String group) throws SchedulerException {
        LOGGER.debug("deleteAllJobsOfGroup group={}", group);
        // groupEquals matches the group name exactly; an unknown group yields an empty set, so
        // nothing is deleted.
        Set<JobKey> jobKeys = this.scheduler.getJobKeys(GroupMatcher.groupEquals(group));

        for (JobKey jobKey : jobKeys) {
            this.deleteJob(jobKey);
        }
    }

    @Override
    public List<String> getJobGroupNames() throws SchedulerException {
        LOGGER.debug("getJobGroupNames");
        return this.scheduler.getJobGroupNames();
    }

    @Override
    public List<String> getJobNames(String jobGroup) throws SchedulerException {
        LOGGER.debug("getJobNames jobGroup={}", jobGroup);
        List<String> jobNames = new ArrayList<>();

        // Only the name part of each key is returned, since every key in the set shares the
        // requested group; an unknown group gives an empty list.
        Set<JobKey> jobKeys = this.scheduler.getJobKeys(GroupMatcher.groupEquals(jobGroup));

        for (JobKey jobKey : jobKeys) {
            jobNames.add(jobKey.getName());
        }

        return jobNames;
    }
}
