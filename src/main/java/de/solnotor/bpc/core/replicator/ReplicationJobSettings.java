/*
 * Holds the settings of one replication job as immutable values and turns the configured start
 * date into a Date. Values come either from a ModuleConfiguration, read key by key with the
 * matching DEFAULT_ constant as fallback, or from the nested Builder, whose fields start at those
 * same constants. Both constructors turn an empty organization id into null and create their own
 * date formatter. The start date stays a raw string until getReplicationStartDateAsDate parses it,
 * first as an absolute timestamp and then as a relative value.
 */
package de.solnotor.bpc.core.replicator;

import de.solnotor.bpc.api.ModuleConfiguration;
import de.solnotor.bpc.util.DateUtil;
import de.solnotor.bpc.util.StringUtil;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Objects;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Fields are final and set once in a constructor, so an instance does not change after creation;
 * equals, hashCode and toString work on the stored values.
 */
public class ReplicationJobSettings {

    private static final Logger LOGGER = LogManager.getLogger(ReplicationJobSettings.class);

    /**
     * Pattern for the absolute start date: a literal space separates date and time, and
     * milliseconds take three digits, e.g. "2010-01-01 00:00:00.000".
     */
    private static final String DATE_FORMAT = "yyyy-MM-dd' 'HH:mm:ss.SSS";

    //region Replication Settings
    public static final String REPLICATION_DELAY = "replicationDelay";
    public static final String REPLICATION_INTERVAL = "replicationInterval";
    public static final String REPLICATION_START_DATE = "replicationStartDate";
    public static final String REPLICATION_BLOCK_SIZE = "replicationBlockSize";
    public static final String REPLICATION_BLOCK_DAY_RANGE = "replicationBlockDayRange";
    public static final String REPLICATION_SYNC_FILES = "replicationSyncFiles";
    public static final String REPLICATION_UNZIP_SYNCED_FILES = "replicationUnzipSyncedFiles";
    public static final String REPLICATION_RESTART_WHERE_LEFT_OFF = "restartReplicationWhereLeftOff";

    /**
     * Key names below are the setting names looked up in the ModuleConfiguration; renaming one
     * changes which configured value is read.
     */
    public static final String REPLICATION_ADJUST_UPPER_DATE_LIMIT_IN_SECONDS = "adjustUpperDateLimitInSeconds";

    public static final String REPLICATION_VAM_ORGANIZATION_ID = "vamOrganizationId";
    public static final String REPLICATION_LOGGING_ENABLED = "replicationLoggingEnabled";

    public static final String REPLICATION_READ_UNCOMMITTED_LATEST_RECORDS_ENABLED = "replicationReadUncommittedLatestRecordsEnabled";
    public static final String REPLICATION_READ_UNCOMMITTED_OLD_RECORDS_ENABLED = "replicationReadUncommittedOldRecordsEnabled";
    //endregion Replication Settings

    public final static int DEFAULT_REPLICATION_DELAY = 60;
    public final static int DEFAULT_REPLICATION_INTERVAL = 10;
    /**
     * Must keep the DATE_FORMAT shape, or the default start date itself would fall through to the
     * relative-value parsing.
     */
    public final static String DEFAULT_REPLICATION_START_DATE = "2010-01-01 00:00:00.000";
    public final static int DEFAULT_BLOCK_SIZE = 2500;
    public final static int DEFAULT_BLOCK_DAY_RANGE = 10;
    public final static boolean DEFAULT_SYNC_FILES = false;
    public final static boolean DEFAULT_UNZIP_SYNCED_FILES = true;
    public final static boolean DEFAULT_REPLICATION_RESTART_WHERE_LEFT_OFF = true;

    public final static int DEFAULT_ADJUST_UPPER_DATE_LIMIT_IN_SECONDS = 0;

    /**
     * A null default means an absent organization id stays null rather than becoming a string.
     */
    public final static String DEFAULT_VAM_ORGANIZATION_ID = null;
    public final static boolean DEFAULT_REPLICATION_LOGGING_ENABLED = false;
    public static final boolean DEFAULT_REPLICATION_READ_UNCOMMITTED_LATEST_RECORDS_ENABLED = false;
    public static final boolean DEFAULT_REPLICATION_READ_UNCOMMITTED_OLD_RECORDS_ENABLED = false;

    /**
     * Normalises the organization id so that an empty value and null are stored the same way,
     * which equals and hashCode then see as equal.
     */
    private static String getNullWhenEmpty(String value) {
        return StringUtil.isNullOrEmpty(value) ? null : value;
    }

    /**
     * Numeric settings are stored exactly as given; neither constructor checks their sign or
     * range.
     */
    private final int replicationDelay;
    private final int replicationInterval;
    private final int blockSize;
    private final int blockDayRange;
    private final int adjustUpperDateLimitInSeconds;
    private final boolean syncFiles;
    private final boolean unzipSyncedFiles;
    private final boolean restartReplicationWhereLeftOff;
    private final String replicationStartDate;
    private final String vamOrganizationId;
    private final boolean loggingEnabled;
    private final boolean readUncommittedLatestRecordsEnabled;
    private final boolean readUncommittedOldRecordsEnabled;
    /**
     * Created per instance from DATE_FORMAT and left out of equals and hashCode, so two instances
     * built from the same values compare equal whatever their formatters.
     */
    private final transient DateFormat dateFormatter;

    /**
     * Reads every setting from the job configuration, handing each lookup its DEFAULT_ constant;
     * the order of reads has no effect because no field depends on another.
     */
    public ReplicationJobSettings(ModuleConfiguration jobConfig) {
        replicationDelay = jobConfig.getSettingValue(REPLICATION_DELAY).asInt(DEFAULT_REPLICATION_DELAY);
        replicationInterval = jobConfig.getSettingValue(REPLICATION_INTERVAL).asInt(DEFAULT_REPLICATION_INTERVAL);
        replicationStartDate = jobConfig.getSettingValue(REPLICATION_START_DATE).asString(DEFAULT_REPLICATION_START_DATE);
        blockSize = jobConfig.getSettingValue(REPLICATION_BLOCK_SIZE).asInt(DEFAULT_BLOCK_SIZE);
        blockDayRange = jobConfig.getSettingValue(REPLICATION_BLOCK_DAY_RANGE).asInt(DEFAULT_BLOCK_DAY_RANGE);
        syncFiles = jobConfig.getSettingValue(REPLICATION_SYNC_FILES).asBoolean(DEFAULT_SYNC_FILES);
        unzipSyncedFiles = jobConfig.getSettingValue(REPLICATION_UNZIP_SYNCED_FILES).asBoolean(DEFAULT_UNZIP_SYNCED_FILES);
        restartReplicationWhereLeftOff = jobConfig.getSettingValue(REPLICATION_RESTART_WHERE_LEFT_OFF).asBoolean(DEFAULT_REPLICATION_RESTART_WHERE_LEFT_OFF);
        adjustUpperDateLimitInSeconds = jobConfig.getSettingValue(REPLICATION_ADJUST_UPPER_DATE_LIMIT_IN_SECONDS).asInt(DEFAULT_ADJUST_UPPER_DATE_LIMIT_IN_SECONDS);
        // The raw string passes through getNullWhenEmpty, so an empty configured id ends up null,
        // like an unset one.
        vamOrganizationId = getNullWhenEmpty(jobConfig.getSettingValue(REPLICATION_VAM_ORGANIZATION_ID).asString(DEFAULT_VAM_ORGANIZATION_ID));
        loggingEnabled = jobConfig.getSettingValue(REPLICATION_LOGGING_ENABLED).asBoolean(DEFAULT_REPLICATION_LOGGING_ENABLED);
        readUncommittedLatestRecordsEnabled = jobConfig.getSettingValue(REPLICATION_READ_UNCOMMITTED_LATEST_RECORDS_ENABLED).asBoolean(DEFAULT_REPLICATION_READ_UNCOMMITTED_LATEST_RECORDS_ENABLED);
        readUncommittedOldRecordsEnabled = jobConfig.getSettingValue(REPLICATION_READ_UNCOMMITTED_OLD_RECORDS_ENABLED).asBoolean(DEFAULT_REPLICATION_READ_UNCOMMITTED_OLD_RECORDS_ENABLED);

        // Built last because it depends only on DATE_FORMAT, not on any configured value.
        this.dateFormatter = new SimpleDateFormat(DATE_FORMAT);
    }

    /**
     * Reached only through Builder.build, copying each builder field one to one.
     */
    private ReplicationJobSettings(Builder builder) {
        replicationDelay = builder.replicationDelay;
        replicationInterval = builder.replicationInterval;
        blockSize = builder.blockSize;
        blockDayRange = builder.blockDayRange;
        adjustUpperDateLimitInSeconds = builder.adjustUpperDateLimitInSeconds;
        syncFiles = builder.syncFiles;
        unzipSyncedFiles = builder.unzipSyncedFiles;
        restartReplicationWhereLeftOff = builder.restartReplicationWhereLeftOff;
        replicationStartDate = builder.replicationStartDate;
        // Applies the same empty-to-null rule as the configuration constructor, so both routes
        // store the id the same way.
        vamOrganizationId = getNullWhenEmpty(builder.vamOrganizationId);
        loggingEnabled = builder.loggingEnabled;
        readUncommittedLatestRecordsEnabled = builder.readUncommittedLatestRecordsEnabled;
        readUncommittedOldRecordsEnabled = builder.readUncommittedOldRecordsEnabled;

        dateFormatter = new SimpleDateFormat(DATE_FORMAT);
    }

    public int getReplicationDelay() {
        return replicationDelay;
    }

    public int getReplicationInterval() {
        return replicationInterval;
    }

    public int getBlockSize() {
        return blockSize;
    }

    public int getBlockDayRange() {
        return blockDayRange;
    }

    public int getAdjustUpperDateLimitInSeconds() {
        return adjustUpperDateLimitInSeconds;
    }

    public boolean isSyncFiles() {
        return syncFiles;
    }

    public boolean isUnzipSyncedFiles() {
        return unzipSyncedFiles;
    }

    public boolean isRestartReplicationWhereLeftOff() {
        return restartReplicationWhereLeftOff;
    }

    /**
     * Returns the unparsed string; callers needing a point in time use
     * getReplicationStartDateAsDate.
     */
    public String getReplicationStartDate() {
        return replicationStartDate;
    }

    public String getVamOrganizationId() {
        return vamOrganizationId;
    }

    public boolean isLoggingEnabled() {
        return loggingEnabled;
    }

    public boolean isReadUncommittedLatestRecordsEnabled() {
        return readUncommittedLatestRecordsEnabled;
    }

    public boolean isReadUncommittedOldRecordsEnabled() {
        return readUncommittedOldRecordsEnabled;
    }

    /**
     * Tries two readings in turn and never throws for a bad value: the DATE_FORMAT timestamp
     * first, then a relative value via DateUtil, and finally the epoch.
     */
    public Date getReplicationStartDateAsDate() {
        Date result;

        try {
            // Parsed in the formatter's default time zone; DateFormat.parse(String) starts at the
            // beginning and need not use the whole text, so characters after a valid timestamp do
            // not trigger the fallback.
            result = dateFormatter.parse(replicationStartDate);
        } catch (ParseException e) {
            // Reached for input such as "2010-01-01", which stops where the pattern expects the
            // space before the hour.
            LOGGER.info("replicationStartDate ignored. Can't parse replicationStartDate ({}) with format {}. Trying to parse it as an relative value.", replicationStartDate, DATE_FORMAT);

            try {
                // Only IllegalArgumentException is caught here, so other exceptions from this call
                // leave the method.
                result = DateUtil.getDateForRelativeValue(replicationStartDate);
            } catch (IllegalArgumentException ex) {
                LOGGER.warn("replicationStartDate ignored. replicationStartDate ({}) is not a relative value ({}).", replicationStartDate, ex.getMessage());
                // Epoch time, 1970-01-01 00:00:00 UTC, used as the start when neither reading
                // succeeds.
                result = new Date(0);
            }
        }

        return result;
    }

    /**
     * Returns this instance's own formatter object, the same one used for parsing the start date.
     */
    public DateFormat getDateFormatter() {
        return dateFormatter;
    }

    @Override
    public boolean equals(Object o) {
        // The pattern test yields false for null and for objects of other types, and binds that
        // for the comparison.
        if (o instanceof ReplicationJobSettings that) {
            // Compares all thirteen settings; the two strings go through Objects.equals so null
            // values on both sides match.
            return replicationDelay == that.replicationDelay
                && replicationInterval == that.replicationInterval
                && blockSize == that.blockSize
                && blockDayRange == that.blockDayRange
                && adjustUpperDateLimitInSeconds == that.adjustUpperDateLimitInSeconds
                && syncFiles == that.syncFiles
                && unzipSyncedFiles == that.unzipSyncedFiles
                && restartReplicationWhereLeftOff == that.restartReplicationWhereLeftOff
                && loggingEnabled == that.loggingEnabled
                && Objects.equals(replicationStartDate, that.replicationStartDate)
                && Objects.equals(vamOrganizationId, that.vamOrganizationId)
                && readUncommittedLatestRecordsEnabled == that.readUncommittedLatestRecordsEnabled
                && readUncommittedOldRecordsEnabled == that.readUncommittedOldRecordsEnabled;
        }

        return false;
    }

    @Override
    public int hashCode() {
        // Hashes the same thirteen settings that equals compares, keeping equal instances at equal
        // hash codes.
        return Objects.hash(replicationDelay, replicationInterval, blockSize, blockDayRange, adjustUpperDateLimitInSeconds, syncFiles, unzipSyncedFiles, restartReplicationWhereLeftOff, replicationStartDate, vamOrganizationId, loggingEnabled, readUncommittedLatestRecordsEnabled, readUncommittedOldRecordsEnabled);
    }

    @Override
    public String toString() {
        // Unlike equals, the text also includes the formatter object.
        return "ReplicationJobSettings{" +
            "replicationDelay=" + replicationDelay +
            ", replicationInterval=" + replicationInterval +
            ", blockSize=" + blockSize +
            ", blockDayRange=" + blockDayRange +
            ", adjustUpperDateLimitInSeconds=" + adjustUpperDateLimitInSeconds +
            ", syncFiles=" + syncFiles +
            ", unzipSyncedFiles=" + unzipSyncedFiles +
            ", restartReplicationWhereLeftOff=" + restartReplicationWhereLeftOff +
            ", replicationStartDate='" + replicationStartDate + '\'' +
            ", vamOrganizationId='" + vamOrganizationId + '\'' +
            ", loggingEnabled=" + loggingEnabled +
            ", readUncommittedLatestRecordsEnabled=" + readUncommittedLatestRecordsEnabled +
            ", readUncommittedOldRecordsEnabled=" + readUncommittedOldRecordsEnabled +
            ", dateFormatter=" + dateFormatter +
            '}';
    }

    /**
     * Entry point for building settings in code; each setter not called keeps its default.
     */
    public static Builder builder() {
        return new Builder();
    }

    /**
     * Mutable and unchecked: each setter stores its argument and returns the same builder for
     * chaining, and build copies the current state.
     */
    public static class Builder {

        private int replicationDelay = DEFAULT_REPLICATION_DELAY;
        private int replicationInterval = DEFAULT_REPLICATION_INTERVAL;
        /**
         * Builder fields start at the same DEFAULT_ constants the configuration constructor passes
         * as fallbacks.
         */
        private String replicationStartDate = DEFAULT_REPLICATION_START_DATE;
        private int blockSize = DEFAULT_BLOCK_SIZE;
        private int blockDayRange = DEFAULT_BLOCK_DAY_RANGE;
        private boolean syncFiles = DEFAULT_SYNC_FILES;
        private boolean unzipSyncedFiles = DEFAULT_UNZIP_SYNCED_FILES;
        private boolean restartReplicationWhereLeftOff = DEFAULT_REPLICATION_RESTART_WHERE_LEFT_OFF;
        private int adjustUpperDateLimitInSeconds = DEFAULT_ADJUST_UPPER_DATE_LIMIT_IN_SECONDS;
        /**
         * May be set to an empty string here; the private constructor turns that into null when
         * build runs.
         */
        private String vamOrganizationId = DEFAULT_VAM_ORGANIZATION_ID;
        private boolean loggingEnabled = DEFAULT_REPLICATION_LOGGING_ENABLED;
        private boolean readUncommittedLatestRecordsEnabled = DEFAULT_REPLICATION_READ_UNCOMMITTED_LATEST_RECORDS_ENABLED;
        private boolean readUncommittedOldRecordsEnabled = DEFAULT_REPLICATION_READ_UNCOMMITTED_OLD_RECORDS_ENABLED;

        /**
         * Private so that builders are only obtained through ReplicationJobSettings.builder().
         */
        private Builder() {
        }

        public Builder replicationDelay(int replicationDelay) {
            this.replicationDelay = replicationDelay;
            return this;
        }

        public Builder replicationInterval(int replicationInterval) {
            this.replicationInterval = replicationInterval;
            return this;
        }

        /**
         * Stored as given; whether it parses is only tested when getReplicationStartDateAsDate is
         * called.
         */
        public Builder replicationStartDate(String replicationStartDate) {
            this.replicationStartDate = replicationStartDate;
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

        public Builder syncFiles(boolean syncFiles) {
            this.syncFiles = syncFiles;
            return this;
        }

        public Builder unzipSyncedFiles(boolean unzipSyncedFiles) {
            this.unzipSyncedFiles = unzipSyncedFiles;
            return this;
        }

        public Builder restartReplicationWhereLeftOff(boolean restartReplicationWhereLeftOff) {
            this.restartReplicationWhereLeftOff = restartReplicationWhereLeftOff;
            return this;
        }

        public Builder adjustUpperDateLimitInSeconds(int adjustUpperDateLimitInSeconds) {
            this.adjustUpperDateLimitInSeconds = adjustUpperDateLimitInSeconds;
            return this;
        }

        public Builder vamOrganizationId(String vamOrganizationId) {
            this.vamOrganizationId = vamOrganizationId;
            return this;
        }

        public Builder loggingEnabled(boolean loggingEnabled) {
            this.loggingEnabled = loggingEnabled;
            return this;
        }

        public Builder readUncommittedLatestRecordsEnabled(boolean readUncommittedLatestRecordsEnabled) {
            this.readUncommittedLatestRecordsEnabled = readUncommittedLatestRecordsEnabled;
            return this;
        }

        public Builder readUncommittedOldRecordsEnabled(boolean readUncommittedOldRecordsEnabled) {
            this.readUncommittedOldRecordsEnabled = readUncommittedOldRecordsEnabled;
            return this;
        }

        /**
         * Each call creates a new settings object from the current values, so the builder can be
         * changed and built again without affecting earlier results.
         */
        public ReplicationJobSettings build() {
            return new ReplicationJobSettings(this);
        }
    }
}
