/*
 * Holds the shadow copy counterpart of ConsistencyCheck. The switch and the cron pattern come from
 * the job configuration once, while the running flag and the run counter are volatile state that
 * ShadowCopyTask sets around each run and other threads can read.
 */
package de.solnotor.bpc.core.replicator.shadowcopy;

import de.solnotor.bpc.api.ModuleConfiguration;

/**
 * The shadow copy settings of a replication job and the state of its runs.
 */
public class ShadowCopy {

    public static final String SHADOWCOPY_ENABLED_FIELD = "replicationShadowCopyEnabled";
    public static final String SHADOWCOPY_CRON_PATTERN_FIELD = "replicationShadowCopyCronPattern";
    public static final boolean DEFAULT_SHADOWCOPY_ENABLED = false;
    public static final String DEFAULT_SHADOWCOPY_CRON_PATTERN = "0 0 1 ? * SUN";        // 1:00 on Sundays

    private final boolean enabled;
    private final String cronPattern;

    /**
     * Set by ShadowCopyTask before a run and cleared in its finally block; a run that finds it set
     * is skipped.
     */
    private volatile boolean running;
    /**
     * Counts only runs that replaced the target's documents; failed and stopped runs leave it
     * unchanged.
     */
    private volatile long runCount;

    public ShadowCopy(ModuleConfiguration jobConfig) {
        enabled = jobConfig.getSettingValue(SHADOWCOPY_ENABLED_FIELD).asBoolean(DEFAULT_SHADOWCOPY_ENABLED);
        cronPattern = jobConfig.getSettingValue(SHADOWCOPY_CRON_PATTERN_FIELD).asString(DEFAULT_SHADOWCOPY_CRON_PATTERN);
    }

    public boolean isEnabled() {
        return enabled;
    }

    public String getCronPattern() {
        return cronPattern;
    }

    public boolean isRunning() {
        return running;
    }

    public void started() {
        running = true;
    }

    public void stopped() {
        running = false;
    }

    public long getRunCount() {
        return runCount;
    }

    public void increaseRunCount() {
        runCount++;
    }

    @Override
    public String toString() {
        return "ShadowCopy{enabled=" + enabled + ", cronPattern=" + cronPattern + ", running=" + running + "}";
    }
}
