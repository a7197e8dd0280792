/*
 * Holds a replication job's index cleanup settings, which are an enabled switch and two cron
 * patterns for the delete and force merge tasks, plus runtime state those tasks share. The
 * settings can come from a ModuleConfiguration, the public constructor or the Builder, and every
 * path ends in the three-argument constructor, which resets all runtime state. The running flags
 * and run times are written by DeleteOldDocumentsTask and ForceMergeTask and read by both, so one
 * task skips while the other runs. equals and hashCode use only the settings.
 */
package de.solnotor.bpc.core.replicator.indexcleanup;

import de.solnotor.bpc.api.ModuleConfiguration;

import java.util.Date;
import java.util.Objects;

public class IndexCleanup {

  /**
   * Setting keys read from the module configuration by the ModuleConfiguration constructor.
   */
  public static final String INDEXCLEANUP_ENABLED_FIELD = "replicationIndexCleanupEnabled";
  public static final String INDEXCLEANUP_DELETE_OLD_DOCUMENTS_CRON_PATTERN_FIELD = "replicationIndexCleanupDeleteOldDocumentsCronPattern";
  public static final String INDEXCLEANUP_FORCE_MERGE_CRON_PATTERN_FIELD = "replicationIndexCleanupForceMergeCronPattern";
  public static final boolean DEFAULT_INDEXCLEANUP_ENABLED = false;
  /**
   * Six-field cron form with seconds first; one of the day-of-month and day-of-week fields is "?".
   */
  public static final String DEFAULT_INDEXCLEANUP_DELETE_OLD_DOCUMENTS_CRON_PATTERN = "0 0 * ? * MON-SAT";        // every hour from Monday to Saturday
  public static final String DEFAULT_INDEXCLEANUP_FORCE_MERGE_CRON_PATTERN = "0 0 3 ? * Sun";        // 3:00 on Sundays

  /**
   * The three settings are final and fixed at construction; only the runtime fields below change.
   */
  private final boolean enabled;
  private final String deleteOldDocumentsCronPattern;
  private final String forceMergeCronPattern;

  // transient members related to runtime
  private transient boolean deleteOldDocumentsRunning;
  /**
   * A null start means the task has not run since construction; a start with a null end means a
   * run is in progress.
   */
  private transient Date deleteOldDocumentsLastRunStart;
  private transient Date deleteOldDocumentsLastRunEnd;
  private transient boolean forceMergeRunning;
  private transient Date forceMergeLastRunStart;
  private transient Date forceMergeLastRunEnd;

  /**
   * Each setting is looked up by its key, with the matching default passed to asBoolean or
   * asString.
   */
  public IndexCleanup(ModuleConfiguration jobConfig) {
    this(jobConfig.getSettingValue(INDEXCLEANUP_ENABLED_FIELD).asBoolean(DEFAULT_INDEXCLEANUP_ENABLED),
      jobConfig.getSettingValue(INDEXCLEANUP_DELETE_OLD_DOCUMENTS_CRON_PATTERN_FIELD).asString(DEFAULT_INDEXCLEANUP_DELETE_OLD_DOCUMENTS_CRON_PATTERN),
      jobConfig.getSettingValue(INDEXCLEANUP_FORCE_MERGE_CRON_PATTERN_FIELD).asString(DEFAULT_INDEXCLEANUP_FORCE_MERGE_CRON_PATTERN));
  }

  /**
   * Reached only through Builder.build, so any value not set on the builder keeps its default.
   */
  private IndexCleanup(Builder builder) {
    this(builder.enabled, builder.deleteOldDocumentsCronPattern, builder.forceMergeCronPattern);
  }

  /**
   * All runtime state starts out idle, so a new instance never reports a task as running.
   */
  public IndexCleanup(boolean enabled, String deleteOldDocumentsCronPattern, String forceMergeCronPattern) {
    this.enabled = enabled;
    this.deleteOldDocumentsCronPattern = deleteOldDocumentsCronPattern;
    this.forceMergeCronPattern = forceMergeCronPattern;
    this.deleteOldDocumentsRunning = false;
    this.deleteOldDocumentsLastRunEnd = null;
    this.deleteOldDocumentsLastRunStart = null;
    this.forceMergeRunning = false;
    this.forceMergeLastRunStart = null;
    this.forceMergeLastRunEnd = null;
  }

  public boolean isEnabled() {
    return this.enabled;
  }

  public String getDeleteOldDocumentsCronPattern() {
    return this.deleteOldDocumentsCronPattern;
  }

  public String getForceMergeCronPattern() {
    return this.forceMergeCronPattern;
  }

  public boolean isDeleteOldDocumentsRunning() {
    return this.deleteOldDocumentsRunning;
  }

  public void setDeleteOldDocumentsRunning(boolean deleteOldDocumentsRunning) {
    this.deleteOldDocumentsRunning = deleteOldDocumentsRunning;
  }

  public Date getDeleteOldDocumentsLastRunStart() {
    return this.deleteOldDocumentsLastRunStart;
  }

  public void setDeleteOldDocumentsLastRunStart(Date deleteOldDocumentsLastRunStart) {
    this.deleteOldDocumentsLastRunStart = deleteOldDocumentsLastRunStart;
  }

  public Date getDeleteOldDocumentsLastRunEnd() {
    return this.deleteOldDocumentsLastRunEnd;
  }

  public void setDeleteOldDocumentsLastRunEnd(Date deleteOldDocumentsLastRunEnd) {
    this.deleteOldDocumentsLastRunEnd = deleteOldDocumentsLastRunEnd;
  }

  public boolean isForceMergeRunning() {
    return this.forceMergeRunning;
  }

  public void setForceMergeRunning(boolean forceMergeRunning) {
    this.forceMergeRunning = forceMergeRunning;
  }

  public Date getForceMergeLastRunStart() {
    return this.forceMergeLastRunStart;
  }

  public void setForceMergeLastRunStart(Date forceMergeLastRunStart) {
    this.forceMergeLastRunStart = forceMergeLastRunStart;
  }

  public Date getForceMergeLastRunEnd() {
    return this.forceMergeLastRunEnd;
  }

  public void setForceMergeLastRunEnd(Date forceMergeLastRunEnd) {
    this.forceMergeLastRunEnd = forceMergeLastRunEnd;
  }

  @Override
  public boolean equals(Object o) {
    // Only the settings are compared, so two instances with different running flags or run times
    // are equal.
    if (o instanceof IndexCleanup that) {
      return this.enabled == that.enabled &&
        Objects.equals(this.deleteOldDocumentsCronPattern, that.deleteOldDocumentsCronPattern) &&
        Objects.equals(this.forceMergeCronPattern, that.forceMergeCronPattern);
    }
    return false;
  }

  @Override
  public int hashCode() {
    // Hashes the same three fields equals compares, keeping the two consistent.
    return Objects.hash(enabled, deleteOldDocumentsCronPattern, forceMergeCronPattern);
  }

  @Override
  public String toString() {
    // Includes the runtime state, unlike equals, so log output shows whether a task is running.
    return "IndexCleanup{" +
      "enabled=" + enabled +
      ", deleteOldDocumentsCronPattern='" + deleteOldDocumentsCronPattern + '\'' +
      ", forceMergeCronPattern='" + forceMergeCronPattern + '\'' +
      ", deleteOldDocumentsRunning=" + deleteOldDocumentsRunning +
      ", deleteOldDocumentsLastRunStart=" + deleteOldDocumentsLastRunStart +
      ", deleteOldDocumentsLastRunEnd=" + deleteOldDocumentsLastRunEnd +
      ", forceMergeRunning=" + forceMergeRunning +
      ", forceMergeLastRunStart=" + forceMergeLastRunStart +
      ", forceMergeLastRunEnd=" + forceMergeLastRunEnd +
      '}';
  }

  public static Builder builder() {
    return new Builder();
  }

  public static class Builder {
    private boolean enabled;
    private String deleteOldDocumentsCronPattern;
    private String forceMergeCronPattern;

    /**
     * Starts from the same defaults as the constant fields, so build() with no setters gives a
     * disabled cleanup with the default schedules.
     */
    private Builder() {
      this.enabled = DEFAULT_INDEXCLEANUP_ENABLED;
      this.deleteOldDocumentsCronPattern = DEFAULT_INDEXCLEANUP_DELETE_OLD_DOCUMENTS_CRON_PATTERN;
      this.forceMergeCronPattern = DEFAULT_INDEXCLEANUP_FORCE_MERGE_CRON_PATTERN;
    }

    public Builder enabled(boolean enabled) {
      this.enabled = enabled;
      return this;
    }

    public Builder deleteOldDocumentsCronPattern(String deleteOldDocumentsCronPattern) {
      this.deleteOldDocumentsCronPattern = deleteOldDocumentsCronPattern;
      return this;
    }

    public Builder forceMergeCronPattern(String forceMergeCronPattern) {
      this.forceMergeCronPattern = forceMergeCronPattern;
      return this;
    }

    /**
     * Each call builds a new IndexCleanup with fresh runtime state from the current builder
     * values.
     */
    public IndexCleanup build() {
      return new IndexCleanup(this);
    }
  }
}
