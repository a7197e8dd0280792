/*
 * Holds a replication job's tail sync settings together with counters and timestamps that describe
 * its runs. Settings are read once, either from a ModuleConfiguration or through the Builder, and
 * are final afterwards. Run state lives in transient, mutable fields that both constructors leave
 * at false, zero or null, and callers update it through the setters and increase methods. Equality
 * and hashing look only at the settings, so two instances with different run statistics still
 * compare equal. Nothing here validates or parses the cron pattern, the block values or the
 * relative date strings; they are stored and returned as given.
 */
package de.solnotor.bpc.core.replicator.tailsync;

import de.solnotor.bpc.api.ModuleConfiguration;

import java.util.Date;
import java.util.Objects;

/**
 * Stores all settings and the runtime state of the tail sync functionality.
 */
public class TailSync {

    /**
     * Keys looked up in the module configuration by the configuration constructor, each paired
     * there with the DEFAULT_ constant of the same setting; renaming a key changes which stored
     * setting is read.
     */
    public static final String TAILSYNC_ENABLED_FIELD = "replicationTailSyncEnabled";
    public static final String TAILSYNC_CRON_PATTERN_FIELD = "replicationTailSyncCronPattern";
    public static final String TAILSYNC_BLOCK_SIZE_FIELD = "replicationTailSyncBlockSize";
    public static final String TAILSYNC_RELATIVE_START_DATE_FIELD = "replicationTailSyncRelativeStartDate";
    public static final String TAILSYNC_RELATIVE_END_DATE_FIELD = "replicationTailSyncRelativeEndDate";
    public static final String TAILSYNC_BLOCK_DAY_RANGE_FIELD = "replicationTailSyncBlockDayRange";
    public static final String TAILSYNC_RELATIVE_DELETE_OLDER_THAN_DATE = "replicationTailSyncRelativeDeleteOlderThanDate";

    public static final String TAILSYNC_LOGGING_ENABLED_FIELD = "replicationTailSyncLoggingEnabled";
    public static final String TAILSYNC_READ_UNCOMMITTED_ENABLED_FIELD = "replicationTailSyncReadUncommittedEnabled";

    /**
     * Fallbacks shared by the configuration constructor and the Builder field initializers, so
     * both construction paths start from the same values when nothing else is given.
     */
    public static final boolean DEFAULT_TAILSYNC_ENABLED = false;
    public static final String DEFAULT_TAILSYNC_CRON_PATTERN = "0 0 2 * * ?";
    public static final int DEFAULT_TAILSYNC_BLOCK_SIZE = 2500;
    public static final String DEFAULT_TAILSYNC_RELATIVE_START_DATE = "";
    public static final String DEFAULT_TAILSYNC_RELATIVE_END_DATE = "12 hours ago";
    public static final int DEFAULT_TAILSYNC_BLOCK_DAY_RANGE = 10;
    /**
     * With null as the fallback, getRelativeDeleteOlderThanDate can return null, and a fresh
     * Builder starts with null too; equals and hashCode tolerate it through Objects.equals and
     * Objects.hash.
     */
    public static final String DEFAULT_TAILSYNC_RELATIVE_DELETE_OLDER_THAN_DATE = null;

    public static final boolean DEFAULT_TAILSYNC_LOGGING_ENABLED = false;
    public static final boolean DEFAULT_TAILSYNC_READ_UNCOMMITTED_ENABLED = false;


    // BPC settings fields
    private final boolean enabled;
    /**
     * The settings have no setters and are fixed at construction, so a changed configuration needs
     * a new instance.
     */
    private final String cronPattern;
    private final int blockSize;
    private final int blockDayRange;
    private final String relativeStartDate;
    private final String relativeEndDate;
    private final String relativeDeleteOlderThanDate;
    private final boolean loggingEnabled;
    private final boolean readUncommittedEnabled;

    // Tail sync state
    private transient boolean running;
    /**
     * None of the state fields is assigned in a constructor, so a new instance starts with running
     * false, all counters at zero and both run dates null; as transient fields they are also left
     * out of Java serialization.
     */
    private transient long runCount;
    private transient long errorCount;
    private transient Date lastRunStart;
    private transient Date lastRunEnd;
    /**
     * These three totals only grow through addTailSyncLastRunRecords; no method here resets them.
     */
    private transient long newRecords;
    private transient long updatedRecords;
    private transient long deletedRecords;

    /**
     * Reads each setting by its key and passes the matching DEFAULT_ constant as the fallback to
     * the typed accessor. Values are stored unchecked, so a configured block size of 0 or a
     * negative day range is kept as is. Run state is not touched.
     */
    public TailSync(ModuleConfiguration jobConfig) {
        this.enabled = jobConfig.getSettingValue(TAILSYNC_ENABLED_FIELD).asBoolean(DEFAULT_TAILSYNC_ENABLED);
        this.cronPattern = jobConfig.getSettingValue(TAILSYNC_CRON_PATTERN_FIELD).asString(DEFAULT_TAILSYNC_CRON_PATTERN);
        this.blockSize = jobConfig.getSettingValue(TAILSYNC_BLOCK_SIZE_FIELD).asInt(DEFAULT_TAILSYNC_BLOCK_SIZE);
        this.blockDayRange = jobConfig.getSettingValue(TAILSYNC_BLOCK_DAY_RANGE_FIELD).asInt(DEFAULT_TAILSYNC_BLOCK_DAY_RANGE);
        this.relativeStartDate = jobConfig.getSettingValue(TAILSYNC_RELATIVE_START_DATE_FIELD).asString(DEFAULT_TAILSYNC_RELATIVE_START_DATE);
        this.relativeEndDate = jobConfig.getSettingValue(TAILSYNC_RELATIVE_END_DATE_FIELD).asString(DEFAULT_TAILSYNC_RELATIVE_END_DATE);
        this.relativeDeleteOlderThanDate = jobConfig.getSettingValue(TAILSYNC_RELATIVE_DELETE_OLDER_THAN_DATE).asString(DEFAULT_TAILSYNC_RELATIVE_DELETE_OLDER_THAN_DATE);
        this.loggingEnabled = jobConfig.getSettingValue(TAILSYNC_LOGGING_ENABLED_FIELD).asBoolean(DEFAULT_TAILSYNC_LOGGING_ENABLED);
        this.readUncommittedEnabled = jobConfig.getSettingValue(TAILSYNC_READ_UNCOMMITTED_ENABLED_FIELD).asBoolean(DEFAULT_TAILSYNC_READ_UNCOMMITTED_ENABLED);
    }

    /**
     * Copies the builder's current values; they are primitives and immutable Strings, so later
     * changes to the builder do not reach this instance.
     */
    private TailSync(Builder builder) {
        this.enabled = builder.enabled;
        this.cronPattern = builder.cronPattern;
        this.blockSize = builder.blockSize;
        this.blockDayRange = builder.blockDayRange;
        this.relativeStartDate = builder.relativeStartDate;
        this.relativeEndDate = builder.relativeEndDate;
        this.relativeDeleteOlderThanDate = builder.relativeDeleteOlderThanDate;
        this.loggingEnabled = builder.loggingEnabled;
        this.readUncommittedEnabled = builder.readUncommittedEnabled;
    }

    // BPC settings

    public boolean isEnabled() {
        return enabled;
    }

    // Tail sync state

    public boolean isRunning() {
        return running;
    }

    /**
     * The flag is only stored; nothing in this class reads it to block a second run, so callers
     * must check it themselves.
     */
    public void setRunning(boolean running) {
        this.running = running;
    }

    // BPC settings

    public String getCronPattern() {
        return cronPattern;
    }

    public int getBlockSize() {
        return blockSize;
    }

    public int getBlockDayRange() {
        return blockDayRange;
    }

    public String getRelativeStartDate() {
        return relativeStartDate;
    }

    public String getRelativeEndDate() {
        return relativeEndDate;
    }

    public boolean isLoggingEnabled() {
        return loggingEnabled;
    }

    public boolean isReadUncommittedEnabled() {
        return readUncommittedEnabled;
    }

    // Tail sync state

    public Date getLastRunStart() {
        return lastRunStart;
    }

    /**
     * Stores the Date reference without copying, so mutating the passed Date afterwards also
     * changes what getLastRunStart returns; setLastRunEnd behaves the same.
     */
    public void setLastRunStart(Date lastRunStart) {
        this.lastRunStart = lastRunStart;
    }

    public Date getLastRunEnd() {
        return lastRunEnd;
    }

    public void setLastRunEnd(Date lastRunEnd) {
        this.lastRunEnd = lastRunEnd;
    }

    public long getRunCount() {
        return runCount;
    }

    /**
     * Each call adds exactly one. errorCount is raised separately through increaseErrorCount, so
     * neither counter is derived from the other.
     */
    public void increaseRunCount() {
        this.runCount++;
    }

    public long getErrorCount() {
        return errorCount;
    }

    public void increaseErrorCount() {
        this.errorCount++;
    }

    public long getNewRecords() {
        return newRecords;
    }

    public long getUpdatedRecords() {
        return updatedRecords;
    }

    public long getDeletedRecords() {
        return deletedRecords;
    }

    /**
     * Adds to the running totals instead of replacing them. After calls with (3, 1, 0) and then
     * (5, 0, 2), the getters return 8 new, 1 updated and 2 deleted records. Negative arguments
     * lower the totals.
     */
    public void addTailSyncLastRunRecords(long tailSyncLastRunNewRecords, long tailSyncLastRunUpdatedRecords, long tailSyncLastRunDeletedRecords) {
        this.newRecords += tailSyncLastRunNewRecords;
        this.updatedRecords += tailSyncLastRunUpdatedRecords;
        this.deletedRecords += tailSyncLastRunDeletedRecords;
    }

    public String getRelativeDeleteOlderThanDate() {
        return relativeDeleteOlderThanDate;
    }

    /**
     * Checks equality based on BPC settings
     *
     * @param o the reference object with which to compare.
     * @return true if all BPC settings are equal, otherwise false
     */
    @Override
    public boolean equals(Object o) {
        // instanceof rejects null and other types but accepts subclasses. Only the nine settings
        // are compared, so run state never affects the result.
        if (o instanceof TailSync) {
            final TailSync tailSync = (TailSync) o;
            return enabled == tailSync.enabled &&
                    blockSize == tailSync.blockSize &&
                    blockDayRange == tailSync.blockDayRange &&
                    Objects.equals(cronPattern, tailSync.cronPattern) &&
                    Objects.equals(relativeStartDate, tailSync.relativeStartDate) &&
                    Objects.equals(relativeEndDate, tailSync.relativeEndDate) &&
                    Objects.equals(relativeDeleteOlderThanDate, tailSync.relativeDeleteOlderThanDate) &&
                    loggingEnabled == tailSync.loggingEnabled &&
                    readUncommittedEnabled == tailSync.readUncommittedEnabled;
        }
        return false;
    }

    /**
     * Calculates the hash code based on BPC settings
     *
     * @return the hash code of the BPC settings
     */
    @Override
    public int hashCode() {
        // Hashes exactly the fields that equals compares, so equal instances always produce equal
        // hash codes.
        return Objects.hash(enabled, cronPattern, blockSize, blockDayRange, relativeStartDate, relativeEndDate,
                relativeDeleteOlderThanDate, loggingEnabled, readUncommittedEnabled);
    }

    @Override
    public String toString() {
        // Unlike equals, the text includes the run state, so two equal instances can print
        // differently.
        return "TailSync{" +
                "enabled=" + enabled +
                ", cronPattern='" + cronPattern + '\'' +
                ", blockSize=" + blockSize +
                ", blockDayRange=" + blockDayRange +
                ", relativeStartDate='" + relativeStartDate + '\'' +
                ", relativeEndDate='" + relativeEndDate + '\'' +
                ", relativeDeleteOlderThanDate='" + relativeDeleteOlderThanDate + '\'' +
                ", loggingEnabled=" + loggingEnabled +
                ", readUncommittedEnabled=" + readUncommittedEnabled +
                ", running=" + running +
                ", runCount=" + runCount +
                ", errorCount=" + errorCount +
                ", lastRunStart=" + lastRunStart +
                ", lastRunEnd=" + lastRunEnd +
                ", newRecords=" + newRecords +
                ", updatedRecords=" + updatedRecords +
                ", deletedRecords=" + deletedRecords +
                '}';
    }

    /**
     * This is the only way to reach the private Builder constructor. Each call returns a fresh
     * builder preloaded with the DEFAULT_ values.
     */
    public static Builder builder() {
        return new Builder();
    }

    /**
     * Each fluent method stores one value unchecked and returns this, so calls can be chained
     * before build.
     */
    public static class Builder {
        /**
         * Every field starts at its DEFAULT_ constant, so options left unset match what the
         * configuration constructor falls back to.
         */
        private boolean enabled = DEFAULT_TAILSYNC_ENABLED;
        private String cronPattern = DEFAULT_TAILSYNC_CRON_PATTERN;
        private int blockSize = DEFAULT_TAILSYNC_BLOCK_SIZE;
        private int blockDayRange = DEFAULT_TAILSYNC_BLOCK_DAY_RANGE;
        private String relativeStartDate = DEFAULT_TAILSYNC_RELATIVE_START_DATE;
        private String relativeEndDate = DEFAULT_TAILSYNC_RELATIVE_END_DATE;
        private String relativeDeleteOlderThanDate = DEFAULT_TAILSYNC_RELATIVE_DELETE_OLDER_THAN_DATE;
        private boolean loggingEnabled = DEFAULT_TAILSYNC_LOGGING_ENABLED;
        private boolean readUncommittedEnabled = DEFAULT_TAILSYNC_READ_UNCOMMITTED_ENABLED;

        private Builder() {
        }

        public Builder enabled(boolean enabled) {
            this.enabled = enabled;
            return this;
        }

        public Builder cronPattern(String cronPattern) {
            this.cronPattern = cronPattern;
            return this;
        }

        public Builder blockSize(int blockSize) {
            this.blockSize = blockSize;
            return this;
        }

        public Builder blockDayRange(int blockDayRange) {
            this.blockDayRange = blockDayRange;
            return this;
        }

        public Builder relativeStartDate(String relativeStartDate) {
            this.relativeStartDate = relativeStartDate;
            return this;
        }

        public Builder relativeEndDate(String relativeEndDate) {
            this.relativeEndDate = relativeEndDate;
            return this;
        }

        public Builder relativeDeleteOlderThanDate(String relativeDeleteOlderThanDate) {
            this.relativeDeleteOlderThanDate = relativeDeleteOlderThanDate;
            return this;
        }

        public Builder loggingEnabled(boolean loggingEnabled) {
            this.loggingEnabled = loggingEnabled;
            return this;
        }

        public Builder readUncommittedEnabled(boolean readUncommittedEnabled) {
            this.readUncommittedEnabled = readUncommittedEnabled;
            return this;
        }

        /**
         * Can be called repeatedly; each call returns a new TailSync holding the builder's values
         * at that moment.
         */
        public TailSync build() {
            return new TailSync(this);
        }
    }
}
