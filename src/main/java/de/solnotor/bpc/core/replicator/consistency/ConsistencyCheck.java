/*
 * Holds a job's consistency check options, read once from its configuration, together with mutable
 * run state. started and stopped bracket a check, the two counters grow, and setLastRunResult
 * replaces the latest comparison. The state fields are volatile, so status readers on other
 * threads see the latest values without locking.
 */
package de.solnotor.bpc.core.replicator.consistency;

import de.solnotor.bpc.api.ModuleConfiguration;

/**
 * The consistency check settings of a replication job and the state of its checks.
 */
public class ConsistencyCheck {

    public static final String CONSISTENCYCHECK_ENABLED_FIELD = "replicationConsistencyCheckEnabled";
    /**
     * The check runs after every so many replication runs.
     */
    public static final String CONSISTENCYCHECK_FREQUENCY_FIELD = "replicationConsistencyCheckFrequency";
    public static final boolean DEFAULT_CONSISTENCYCHECK_ENABLED = false;
    public static final int DEFAULT_CONSISTENCYCHECK_FREQUENCY = 10;

    private final boolean enabled;
    /**
     * Always at least 1: a configured 0 or -5 becomes 1, meaning a check after every run, and an
     * unset value gives 10, meaning after every tenth run.
     */
    private final int consistencyCheckFrequency;

    private volatile boolean running;
    /**
     * Both counters only grow; nothing in this class resets them.
     */
    private volatile long runCount;
    private volatile long errorCount;
    /**
     * Null until a first result is set.
     */
    private volatile ConsistencyCheckResult lastRunResult;

    public ConsistencyCheck(ModuleConfiguration jobConfig) {
        enabled = jobConfig.getSettingValue(CONSISTENCYCHECK_ENABLED_FIELD).asBoolean(DEFAULT_CONSISTENCYCHECK_ENABLED);
        // At least 1, since the manager divides the run count by it.
        consistencyCheckFrequency = Math.max(1, jobConfig.getSettingValue(CONSISTENCYCHECK_FREQUENCY_FIELD).asInt(DEFAULT_CONSISTENCYCHECK_FREQUENCY));
    }

    public boolean isEnabled() {
        return enabled;
    }

    public int getConsistencyCheckFrequency() {
        return consistencyCheckFrequency;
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

    public ConsistencyCheckResult getLastRunResult() {
        return lastRunResult;
    }

    public void setLastRunResult(ConsistencyCheckResult lastRunResult) {
        this.lastRunResult = lastRunResult;
    }

    public long getRunCount() {
        return runCount;
    }

    public void increaseRunCount() {
        runCount++;
    }

    public long getErrorCount() {
        return errorCount;
    }

    public void increaseErrorCount() {
        errorCount++;
    }

    @Override
    public String toString() {
        return "ConsistencyCheck{enabled=" + enabled + ", consistencyCheckFrequency=" + consistencyCheckFrequency + ", lastRunResult=" + lastRunResult + "}";
    }
}
