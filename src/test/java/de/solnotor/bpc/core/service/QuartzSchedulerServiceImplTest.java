/*
 * Tests the scheduler service with a job that adds the merged data map of each run to the static
 * FIRED queue, which the test polls for up to 10 seconds. The runs cover an immediate trigger and
 * a manual start with extra data, which must come on top of the job's stored data. The test then
 * deletes a single job and a whole group. The final empty queue shows that nothing ran beyond the
 * two runs already taken from it, including the cron jobs set far in the future.
 */
package de.solnotor.bpc.core.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.solnotor.bpc.api.service.QuartzSchedulerService;
import de.solnotor.bpc.core.TestProgram;

import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.quartz.CronScheduleBuilder;
import org.quartz.JobBuilder;
import org.quartz.JobDataMap;
import org.quartz.InterruptableJob;
import org.quartz.JobExecutionContext;
import org.quartz.TriggerBuilder;

class QuartzSchedulerServiceImplTest {

    /**
     * Static, because the scheduler builds RecordingJob instances itself from the class, so the
     * test cannot hand them a queue.
     */
    private static final BlockingQueue<JobDataMap> FIRED = new LinkedBlockingQueue<>();

    /**
     * Interruptable, since deleting a job interrupts a run that may still be finishing.
     */
    public static class RecordingJob implements InterruptableJob {
        @Override
        public void execute(JobExecutionContext context) {
            // The merged map holds the job's data with the trigger's data laid over it. This is
            // how data passed for a manual start reaches the job.
            FIRED.add(context.getMergedJobDataMap());
        }

        @Override
        public void interrupt() {
        }
    }

    @Test
    void schedulesListsStartsAndDeletesJobs() throws Exception {
        QuartzSchedulerService scheduler = TestProgram.service(QuartzSchedulerService.class);

        // storeDurably keeps the job after its one-shot trigger has fired. Without it the job
        // would be removed and could not be listed or started by hand later.
        scheduler.scheduleJob(
                JobBuilder.newJob(RecordingJob.class).withIdentity("fires", "test-quartz").usingJobData("origin", "stored")
                        .storeDurably().build(),
                TriggerBuilder.newTrigger().withIdentity("fires", "test-quartz").startNow().build());
        JobDataMap fired = FIRED.poll(10, TimeUnit.SECONDS);
        assertNotNull(fired);
        assertEquals("stored", fired.getString("origin"));

        assertTrue(scheduler.getJobGroupNames().contains("test-quartz"));
        assertEquals(List.of("fires"), scheduler.getJobNames("test-quartz"));

        scheduler.manuallyStartJob("fires", "test-quartz", new JobDataMap(Map.of("extra", "by hand")));
        JobDataMap manual = FIRED.poll(10, TimeUnit.SECONDS);
        assertNotNull(manual);
        assertEquals("by hand", manual.getString("extra"));
        assertEquals("stored", manual.getString("origin"));

        scheduler.deleteJob("fires", "test-quartz");
        assertEquals(List.of(), scheduler.getJobNames("test-quartz"));

        for (String name : List.of("a", "b")) {
            // The cron expression fires only at midnight on 1 January 2099. These jobs exist only
            // to be listed and deleted, and they must never add anything to FIRED.
            scheduler.scheduleJob(JobBuilder.newJob(RecordingJob.class).withIdentity(name, "test-quartz-group").build(),
                    TriggerBuilder.newTrigger().withSchedule(CronScheduleBuilder.cronSchedule("0 0 0 1 1 ? 2099")).build());
        }
        assertEquals(2, scheduler.getJobNames("test-quartz-group").size());
        scheduler.deleteAllJobsOfGroup("test-quartz-group");
        assertEquals(List.of(), scheduler.getJobNames("test-quartz-group"));
        assertTrue(FIRED.isEmpty());
    }
}
