/*
 * Facade of the one shared Quartz scheduler. Jobs are scheduled with their trigger, run at once by
 * name and group, deleted one at a time or by group, and listed by group. Because every part
 * shares the scheduler, the job groups are what keep one part's jobs apart from another's.
 */
package de.solnotor.bpc.api.service;

import java.util.List;

import org.quartz.JobDataMap;
import org.quartz.JobDetail;
import org.quartz.JobKey;
import org.quartz.SchedulerException;
import org.quartz.Trigger;

/**
 * The program's one Quartz scheduler, shared by all parts that run jobs.
 */
public interface QuartzSchedulerService {

    void scheduleJob(JobDetail jobDetail, Trigger trigger) throws SchedulerException;

    void manuallyStartJob(String jobName, String jobGroup) throws SchedulerException;

    void manuallyStartJob(String jobName, String jobGroup, JobDataMap additionalJobData) throws SchedulerException;

    void deleteJob(String jobName, String jobGroup) throws SchedulerException;

    void deleteJob(JobKey jobKey) throws SchedulerException;

    /**
     * Removes every job of the group at once, e.g. all jobs that one part scheduled under its
     * group.
     */
    void deleteAllJobsOfGroup(String group) throws SchedulerException;

    List<String> getJobGroupNames() throws SchedulerException;

    List<String> getJobNames(String jobGroup) throws SchedulerException;
}
