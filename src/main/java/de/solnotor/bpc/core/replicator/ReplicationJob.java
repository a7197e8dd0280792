/*
 * Copies rows from a database table into an OpenSearch index, one bounded time window per run,
 * ordered by a last-update column. Each run() first checks that the job is enabled and that no
 * shadow copy, consistency check, index cleanup or detected endless loop blocks it. It then marks
 * the stats as running, prepares the target index and picks a window starting at
 * lastUpdateTimestamp. Matching rows are converted to JSON and sent in bulk requests of blockSize
 * documents. lastUpdateTimestamp moves forward only after a bulk succeeds, or when an empty window
 * is skipped, and is stored from time to time so a restart can resume. The callback supplies the
 * OpenSearch service, database connection, lookup joins and percolators, and must be set before
 * run() or the restart-timestamp methods are used.
 */
package de.solnotor.bpc.core.replicator;

import de.solnotor.bpc.api.ModuleConfiguration;
import de.solnotor.bpc.api.Percolator;
import de.solnotor.bpc.api.PercolatorsProcessor;
import de.solnotor.bpc.api.exception.ModuleNotFoundException;
import de.solnotor.bpc.api.exception.OpenSearchRelatedException;
import de.solnotor.bpc.api.exception.ServiceNotFoundException;
import de.solnotor.bpc.api.opensearch.BpcIndexCreateCallable;
import de.solnotor.bpc.api.opensearch.BpcIndexState;
import de.solnotor.bpc.api.service.OpenSearchService;
import de.solnotor.bpc.core.exception.CoreErrorCode;
import de.solnotor.bpc.core.lookupjoins.LookupJoins;
import de.solnotor.bpc.core.percolators.PercolatorsProcessorImpl;
import de.solnotor.bpc.core.replicator.consistency.ConsistencyCheck;
import de.solnotor.bpc.core.replicator.indexcleanup.IndexCleanup;
import de.solnotor.bpc.core.replicator.logger.ReplicationJobLogData;
import de.solnotor.bpc.core.replicator.shadowcopy.ShadowCopy;
import de.solnotor.bpc.core.replicator.tailsync.TailSync;
import de.solnotor.bpc.core.resource.ConfigurationEndpoint;
import de.solnotor.bpc.util.DateUtil;
import de.solnotor.bpc.util.MapUtil;

import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLRecoverableException;
import java.sql.SQLTimeoutException;
import java.sql.Timestamp;
import java.util.Calendar;
import java.util.Date;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.opensearch.OpenSearchException;
import org.opensearch.action.bulk.BulkItemResponse;
import org.opensearch.action.bulk.BulkRequest;
import org.opensearch.action.bulk.BulkResponse;
import org.opensearch.action.index.IndexRequest;
import org.opensearch.client.RequestOptions;
import org.opensearch.client.RestHighLevelClient;
import org.opensearch.common.unit.TimeValue;
import org.opensearch.core.xcontent.XContentBuilder;

public class ReplicationJob implements Runnable
{
  private static final Logger LOGGER = LogManager.getLogger(ReplicationJob.class);

  /**
   * Read on every check by isEndlessLoopCheckEnabled; when the property is absent, the check
   * counts as enabled.
   */
  private static final String REPLICATION_ENDLESS_LOOP_CHECK_SYSTEM_PROPERTY_NAME = "bpc.replication.endlessLoopCheck";

  /**
   * Setting key read by the ModuleConfiguration constructor; DEFAULT_REPLICATION_ENABLED applies
   * when the setting is missing.
   */
  public static final String REPLICATION_ENABLED_FIELD = "replicationEnabled";
  public static final boolean DEFAULT_REPLICATION_ENABLED = true;

  private final String id;
  private final String name;
  private final boolean enabled;
  /**
   * Holds the running flag, counters and the last recorded exception, and also serves as the lock
   * that stops two runs of this job from starting at once.
   */
  private final ReplicationJobStats stats;
  private final ReplicationJobSettings settings;
  private final ReplicationSource source;
  private final ReplicationTarget target;

  /**
   * Exclusive lower bound of the next query window. It starts at the configured replication start
   * date and is reassigned only by the job thread: after a fully successful bulk, when an empty
   * window is skipped, or when a reset or restart timestamp applies.
   */
  private Timestamp lastUpdateTimestamp;
  /**
   * Volatile because resetLastUpdateTimestampOnRestart sets it from another thread while run()
   * polls it, including once per row inside the read loop.
   */
  private volatile boolean forcedLastUpdateTimestampOnRestartReset;
  /**
   * Last-update value of the most recently read row, set before that row is indexed, so it can be
   * ahead of lastUpdateTimestamp.
   */
  private Date lastDataRecordTimestamp;

  /**
   * Null until setCallback is called; destroy sets it back to null.
   */
  private ReplicationJobCallback callback;
  private final OpenSearchIndexMappingUpdater indexMappingUpdater;

  private final LastUpdateTimestampOnRestartHandler lastUpdateTimestampOnRestartHandler;
  private final ShadowCopy shadowCopy;
  private final TailSync tailSync;
  private final ConsistencyCheck consistencyCheck;
  private final IndexCleanup indexCleanup;

  /**
   * The lower bound starts at the configured start date; the mapping updater and restart handler
   * are bound to this id and target.
   */
  public ReplicationJob(String moduleInstanceId, String moduleInstanceName, boolean enabled, ReplicationJobSettings settings, ReplicationSource source, ReplicationTarget target, ShadowCopy shadowCopy, TailSync tailSync, ConsistencyCheck consistencyCheck, IndexCleanup indexCleanup)
  {
    this.id = moduleInstanceId;
    this.name = moduleInstanceName;
    this.enabled = enabled;
    this.stats = new ReplicationJobStats();
    this.settings = settings;
    this.source = source;
    this.target = target;
    this.callback = null;
    this.indexMappingUpdater = new OpenSearchIndexMappingUpdater(this.id, target);

    this.lastUpdateTimestampOnRestartHandler = new LastUpdateTimestampOnRestartHandler(this.id, target);

    this.lastUpdateTimestamp = new Timestamp(settings.getReplicationStartDateAsDate().getTime());
    this.forcedLastUpdateTimestampOnRestartReset = false;

    this.shadowCopy = shadowCopy;
    this.tailSync = tailSync;
    this.consistencyCheck = consistencyCheck;
    this.indexCleanup = indexCleanup;
  }

  /**
   * Builds every part from the same module configuration; replication counts as enabled when the
   * setting is absent.
   */
  public ReplicationJob(String moduleInstanceId, ModuleConfiguration jobConfig)
  {
    this(moduleInstanceId,
        ConfigurationEndpoint.getModuleInstanceName(jobConfig),
        jobConfig.getSettingValue(REPLICATION_ENABLED_FIELD).asBoolean(DEFAULT_REPLICATION_ENABLED),
        new ReplicationJobSettings(jobConfig),
        new ReplicationSource(jobConfig),
        new ReplicationTarget(jobConfig),
        new ShadowCopy(jobConfig),
        new TailSync(jobConfig),
        new ConsistencyCheck(jobConfig),
        new IndexCleanup(jobConfig));
  }

  /**
   * Only the callback reference is dropped; settings, stats and the window position stay as they
   * are.
   */
  public void destroy()
  {
    LOGGER.info("{}: destroy", id);
    this.callback = null;
  }

  public String getId()
  {
    return id;
  }

  public String getName()
  {
    return name;
  }

  public boolean isEnabled()
  {
    return enabled;
  }

  public ReplicationJobStats getStats()
  {
    return stats;
  }

  public ReplicationJobSettings getSettings()
  {
    return settings;
  }

  public Timestamp getLastUpdateTimestamp()
  {
    return lastUpdateTimestamp;
  }

  /**
   * Any failure while reading the stored restart timestamp, including a missing callback, yields
   * null, so callers cannot tell "nothing stored" from "OpenSearch unreachable".
   */
  public Timestamp getLastUpdateTimestampOnRestart()
  {
    try
    {
      return lastUpdateTimestampOnRestartHandler.readFromIndex(callback.getOpenSearchService());
    }
    catch (Exception ex)
    {
      // ignore if the access to OpenSearch does not work
      return null;
    }
  }

  /**
   * When idle, the stored timestamp is deleted right away. The flag is set in either case, so the
   * next run deletes it again, restarts at the start date and resets the stats. A run already in
   * progress stops reading rows after its current row.
   */
  public void resetLastUpdateTimestampOnRestart() throws ServiceNotFoundException, OpenSearchRelatedException
  {
    LOGGER.info("resetLastUpdateTimestampOnRestart");
    if (!stats.isRunning())
    {
      lastUpdateTimestampOnRestartHandler.deleteFromIndex(callback.getOpenSearchService());
    }
    // if the replication is running it will be detected by the replication job thread
    forcedLastUpdateTimestampOnRestartReset = true;
  }

  public ReplicationSource getSource()
  {
    return source;
  }

  public ReplicationTarget getTarget()
  {
    return target;
  }

  public Date getLastDataRecordTimestamp()
  {
    return lastDataRecordTimestamp;
  }

  public void setCallback(ReplicationJobCallback callback)
  {
    this.callback = callback;
  }

  public ShadowCopy getShadowCopy()
  {
    return shadowCopy;
  }

  public TailSync getTailSync()
  {
    return tailSync;
  }

  public ConsistencyCheck getConsistencyCheck()
  {
    return consistencyCheck;
  }

  public IndexCleanup getIndexCleanup()
  {
    return indexCleanup;
  }

  /**
   * True only when the window that would start at lastUpdateTimestamp reaches the start of the
   * last run; false before any run or with no lower bound.
   */
  public boolean isReplicatingLatestRecords()
  {
    if (lastUpdateTimestamp == null)
    {
      return false;
    }

    Timestamp currentUpperDateLimit = computeUpperDateLimit(lastUpdateTimestamp);

    return isReplicatingLatestRecords(currentUpperDateLimit);
  }

  /**
   * Upper limit is the lower bound plus blockDayRange days; with a range of 7, a lower bound at
   * midnight gives an upper bound exactly 7 days later.
   */
  private Timestamp computeUpperDateLimit(Timestamp lastUpdateTimestamp)
  {
    return DateUtil.addDaysToTimestamp(settings.getBlockDayRange(), lastUpdateTimestamp);
  }

  /**
   * With no completed or started job yet (job count 0) there is no last run date to compare, so
   * the answer is false. Otherwise, a window end at or after the current run's start means the
   * window reaches the present.
   */
  private boolean isReplicatingLatestRecords(Timestamp currentUpperDateLimit)
  {
    if (stats.getJobCount() == 0)
    {
      return false;
    }

    return currentUpperDateLimit.getTime() >= stats.getLastRunStartDate().getTime();
  }

  /**
   * Instance variant that takes the lookup joins from the callback, so setCallback must have been
   * called.
   */
  public DbResultSetToJsonConverter createDbResultSetToJsonConverter(DatabaseProduct.Identifier dbIdentifier, OpenSearchService oss)
  {
    LookupJoins lookupJoins = callback.getLookupJoins(this);
    return createDbResultSetToJsonConverter(dbIdentifier, oss, settings, target, lookupJoins);
  }

  /**
   * A VAM-specific XML processor is created only when a VAM organization ID is configured;
   * otherwise the converter gets null for it.
   */
  public static DbResultSetToJsonConverter createDbResultSetToJsonConverter(DatabaseProduct.Identifier dbIdentifier, OpenSearchService oss, ReplicationJobSettings replicationJobSettings, ReplicationTarget replicationTarget, LookupJoins lookupJoins)
  {
    DbColumnNamesToOpenSearchFieldNamesConverter dbColumnNamesToOpenSearchFieldNamesConverter = replicationTarget.getDbColumnNamesToOpenSearchFieldNamesConverter();

    VamSpecificXmlTypeProcessor vamSpecificXmlTypeProcessor = null;
    if (replicationJobSettings.getVamOrganizationId() != null)
    {
      vamSpecificXmlTypeProcessor = new VamSpecificXmlTypeProcessor(oss, replicationTarget.getIndex(), dbColumnNamesToOpenSearchFieldNamesConverter);
    }

    return new DbResultSetToJsonConverter(dbIdentifier, oss, dbColumnNamesToOpenSearchFieldNamesConverter, lookupJoins, vamSpecificXmlTypeProcessor);
  }

  /**
   * Runs one replication pass and never rethrows: every exception or error is recorded in the
   * stats and logged. Connection, statement and result set are released in the finally block.
   */
  @Override
  public void run()
  {
    if (!enabled)
    {
      LOGGER.debug("{}: Replication job is disabled", id);
      return;
    }

    // The suspension checks come before the running flag is set, so a suspended run leaves no
    // trace in the stats.
    if (shadowCopy != null && shadowCopy.isEnabled() && shadowCopy.isRunning())
    {
      LOGGER.warn("{}: Replication job is suspended while a shadow copy task is running", id);
      return;
    }

    if (consistencyCheck != null && consistencyCheck.isEnabled() && consistencyCheck.isRunning())
    {
      LOGGER.warn("{}: Replication job is suspended while a consistency check task is running", id);
      return;
    }

    if (indexCleanup != null && indexCleanup.isEnabled() && (indexCleanup.isDeleteOldDocumentsRunning() || indexCleanup.isForceMergeRunning()))
    {
      LOGGER.warn("{}: Replication job is suspended while a index cleanup task is running", id);
      return;
    }

    // While the last recorded exception is the endless-loop one and the check is enabled, every
    // later run returns here without touching the database.
    if (isEndlessLoopCheckEnabled() && stats.wasLastOccurredExceptionTheEndlessLoopDetectedException())
    {
      LOGGER.warn("{}: Replication job is cancelled due to a detected endless loop.", id);
      return;
    }

    // Checked and started under the stats' lock, so a forced start and a scheduled run of this
    // job cannot both start.
    synchronized (stats)
    {
      if (stats.isRunning())
      {
        LOGGER.info("{}: Replication job is already running", id);
        return;
      }

      // Once stats.start() has run, the finally block below is guaranteed to call stats.stop(),
      // because everything after this point is inside the try.
      stats.start();
    }
    // Built after stats.start() so the log entry belongs to this run; it is filled with the stats
    // in the finally block.
    ReplicationJobLogData logData = new ReplicationJobLogData(this);

    ResultSet rs = null;

    Connection connection = null;
    DbConnectionState connectionState = null;
    PreparedStatement preparedStatement = null;
    // Declared outside the try so the finally block can report partial counts to stats.stop even
    // when the run fails.
    int overallCounter = 0;

    try
    {
      LOGGER.info("{}: Started replication {} - {}", id, stats.getJobCount(), stats.getLastRunStartDate());
      LOGGER.info("{}: Block size: {}", id, settings.getBlockSize());
      LOGGER.info("{}: Sync files: {}", id, settings.isSyncFiles());
      LOGGER.info("{}: Unzip synced files: {}", id, settings.isUnzipSyncedFiles());
      LOGGER.info("{}: Restart replication where left off: {}", id, settings.isRestartReplicationWhereLeftOff());
      LOGGER.info("{}: Adjust upper date limit in seconds: {}", id, settings.getAdjustUpperDateLimitInSeconds());

      OpenSearchService oss = callback.getOpenSearchService();

      // The flag is cleared before the work, so a reset requested again during this run is seen by
      // the next run. The stored timestamp, window position and stats all go back to their
      // starting state.
      if (forcedLastUpdateTimestampOnRestartReset)
      {
        forcedLastUpdateTimestampOnRestartReset = false;
        lastUpdateTimestampOnRestartHandler.deleteFromIndex(oss);
        lastUpdateTimestamp = new Timestamp(settings.getReplicationStartDateAsDate().getTime());
        stats.reset();
      }

      BpcIndexState indexState = oss.getIndexState(target.getIndex());
      // The callback runs only when the index has to be created. A fresh index holds no documents,
      // so the mapping updater and restart handler are reset and the window restarts at the start
      // date.
      indexState.prepareUsing(new BpcIndexCreateCallable()
      {
        @Override
        public String createIndex(OpenSearchService oss) throws OpenSearchRelatedException, ServiceNotFoundException, ModuleNotFoundException
        {
          String indexName = oss.createIndex(target.getIndex(), target.hasIndexCreationSettings() ? target.getIndexCreationSettings() : oss.getDefaultIndexCreationSettings(), target.hasIndexMappings() ? target.getIndexMappings() : null);
          indexMappingUpdater.reset();
          lastUpdateTimestampOnRestartHandler.reset();
          lastUpdateTimestamp = new Timestamp(settings.getReplicationStartDateAsDate().getTime());
          stats.reset();
          return indexName;
        }
      });

      // Only the first run waits for the index, with 60 as the limit. If the index is not usable,
      // its state is reset so the next run prepares it again, and the exception ends this run.
      if (stats.isFirstRun())
      {
        long beforeWaitTimestamp = System.currentTimeMillis();
        try
        {
          if (!oss.waitForOpenSearch(60, target.getIndex()))
          {
            indexState.reset();
            throw new Exception("Replication job '" + id + "' failed. The target index '" + target.getIndex() + "' is not in an useable state.");
          }
        }
        finally
        {
          LOGGER.info("{}: Waiting for OpenSearch index '{}' took {} ms", id, target.getIndex(), System.currentTimeMillis() - beforeWaitTimestamp);
        }
      }

      // A stored restart timestamp older than the current lower bound is deleted so it cannot move
      // replication back before that bound.
      if (stats.isFirstRun())
      {
        Timestamp lastUpdateTimestampOnRestart = lastUpdateTimestampOnRestartHandler.readFromIndex(oss);
        if (lastUpdateTimestampOnRestart != null && lastUpdateTimestampOnRestart.before(lastUpdateTimestamp))
        {
          lastUpdateTimestampOnRestartHandler.deleteFromIndex(oss);
        }
      }

      // Auto-commit is switched off through connectionState, which keeps the original settings so
      // the finally block can restore them before closing.
      connection = callback.getDatabaseConnection(this);
      connectionState = DbConnectionState.fromConnection(connection);
      connectionState.setAutoCommit(false);

      DatabaseProduct.Identifier dbIdentifier = DatabaseProduct.getIdentifier(connection);

      // On the first run, the lower bound comes from the stored restart timestamp when restarting
      // where it left off is enabled. Otherwise the database is asked for the oldest last-update
      // value after the bound, and the bound jumps forward to it. For example, with a start date
      // years back and the earliest row much later, the run starts at that row instead of scanning
      // empty windows.
      if (stats.isFirstRun())
      {
        LOGGER.info("{}: firstRun - detecting lower date limit", id);
        boolean mustEvaluateLowerLimitTimestampFromDatabase = true;
        if (settings.isRestartReplicationWhereLeftOff())
        {
          Timestamp lastUpdateTimestampOnRestart = lastUpdateTimestampOnRestartHandler.readFromIndex(oss);
          if (lastUpdateTimestampOnRestart != null)
          {
            mustEvaluateLowerLimitTimestampFromDatabase = false;
            lastUpdateTimestamp = lastUpdateTimestampOnRestart;
            LOGGER.info("{}: Using the restart timestamp: {}", id, lastUpdateTimestamp);
          }
        }
        if (mustEvaluateLowerLimitTimestampFromDatabase)
        {
          Timestamp lowerLimitTimestamp = getLowerLimitTimestamp(connection, lastUpdateTimestamp);
          if (lowerLimitTimestamp != null && lowerLimitTimestamp.after(lastUpdateTimestamp))
          {
            LOGGER.info("{}: Fitted start date to oldest record found in range. Old limit: {} new limit: {}", id, lastUpdateTimestamp.toLocalDateTime(),
                lowerLimitTimestamp.toLocalDateTime());
            lastUpdateTimestamp = lowerLimitTimestamp;
          }
          else
          {
            LOGGER.info("{}: No lower limit fitting needed", id);
          }
        }
        // Reached only without an exception, so a failure earlier in this block repeats the whole
        // first-run detection on the next run.
        stats.setFirstRun(false);
      }

      Calendar lastUpdateColumnCalendar = source.getLastUpdateColumnTimeZoneCalendar();

      Timestamp lowerDateLimit = DateUtil.cloneTimestampWithNanos(lastUpdateTimestamp);

      // The window is (lowerDateLimit, upperDateLimit]. Both limits are fixed for this run while
      // lastUpdateTimestamp moves on during the loop.
      Timestamp upperDateLimit = computeUpperDateLimit(lastUpdateTimestamp);

      boolean replicatingLatestRecords = isReplicatingLatestRecords(upperDateLimit);

      // Upper bound used when the window reaches the present: now minus the adjustment. With an
      // adjustment of 30 seconds, rows updated in the last 30 seconds are left for a later run.
      Timestamp upperDateLimitToReplicateLatestRecords = new Timestamp(System.currentTimeMillis() - TimeUnit.SECONDS.toMillis(settings.getAdjustUpperDateLimitInSeconds()));

      // Reading uncommitted data is enabled separately for the near-present window and for older
      // windows.
      if (replicatingLatestRecords)
      {
        if (settings.isReadUncommittedLatestRecordsEnabled())
        {
          connectionState.setReadUncommitted(true);
        }
      }
      else
      {
        if (settings.isReadUncommittedOldRecordsEnabled())
        {
          connectionState.setReadUncommitted(true);
        }
      }

      // Both branches query the window as last-update greater than the lower bound and at most the
      // upper bound, in ascending order. The near-present branch uses the now-based upper bound
      // instead of the day-range one. The time-zone calendar, when configured, is used to bind
      // both parameters.
      if (replicatingLatestRecords)
      {
        String query = new DbQueryBuilder(dbIdentifier)
                .withCommonTableExpressionQuery(source.getTable(), source.getCommonTableExpressionQuery())
                .withQuery("SELECT * FROM $TABLE WHERE $LASTUPDATE_COLUMN > ? AND $LASTUPDATE_COLUMN <= ? ORDER BY $LASTUPDATE_COLUMN ASC")
                .withPlaceHolders(
                        MapUtil.mapOf(
                                "$TABLE", source.getTable(),
                                "$LASTUPDATE_COLUMN", source.getLastUpdateColumn()
                        )
                )
                .build();
        preparedStatement = connection.prepareStatement(query, ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY);
        LOGGER.info("{}: replicating latest records query with {} seconds adjustment in '{}' timezone - {} (from:{}, to: {})",
          id,
          settings.getAdjustUpperDateLimitInSeconds(),
          source.getLastUpdateColumnTimeZoneId(),
          query,
          lowerDateLimit.toLocalDateTime(),
          upperDateLimitToReplicateLatestRecords.toLocalDateTime()
        );
        if (lastUpdateColumnCalendar != null)
        {
          preparedStatement.setTimestamp(1, lowerDateLimit, lastUpdateColumnCalendar);
          preparedStatement.setTimestamp(2, upperDateLimitToReplicateLatestRecords, lastUpdateColumnCalendar);
        }
        else
        {
          preparedStatement.setTimestamp(1, lowerDateLimit);
          preparedStatement.setTimestamp(2, upperDateLimitToReplicateLatestRecords);
        }
        logData.setQueryFromDate(lowerDateLimit);
        logData.setQueryToDate(upperDateLimitToReplicateLatestRecords);
      }
      else
      {
        String query = new DbQueryBuilder(dbIdentifier)
                .withCommonTableExpressionQuery(source.getTable(), source.getCommonTableExpressionQuery())
                .withQuery("SELECT * FROM $TABLE WHERE $LASTUPDATE_COLUMN > ? AND $LASTUPDATE_COLUMN <= ? ORDER BY $LASTUPDATE_COLUMN ASC")
                .withPlaceHolders(
                        MapUtil.mapOf(
                                "$TABLE", source.getTable(),
                                "$LASTUPDATE_COLUMN", source.getLastUpdateColumn()
                        )
                )
                .build();
        preparedStatement = connection.prepareStatement(query, ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY);
        LOGGER.info("{}: regular query - {} (from:{}, to: {})", id, query, lowerDateLimit.toLocalDateTime(), upperDateLimit.toLocalDateTime());
        if (lastUpdateColumnCalendar != null)
        {
          preparedStatement.setTimestamp(1, lowerDateLimit, lastUpdateColumnCalendar);
          preparedStatement.setTimestamp(2, upperDateLimit, lastUpdateColumnCalendar);
        }
        else
        {
          preparedStatement.setTimestamp(1, lowerDateLimit);
          preparedStatement.setTimestamp(2, upperDateLimit);
        }
        logData.setQueryFromDate(lowerDateLimit);
        logData.setQueryToDate(upperDateLimit);
      }

      // The fetch size hint is set to the bulk size.
      preparedStatement.setFetchSize(settings.getBlockSize());

      // A negative configured timeout leaves the statement's timeout unset; 0 is passed through,
      // which in JDBC means no limit.
      if (source.getQueryTimeoutInSeconds() >= 0)
      {
        preparedStatement.setQueryTimeout(source.getQueryTimeoutInSeconds());
      }

      long beforeQueryTimestamp = System.currentTimeMillis();
      rs = preparedStatement.executeQuery();
      LOGGER.info("{}: Query executed in {} ms", id, System.currentTimeMillis() - beforeQueryTimestamp);

      // The index can be deleted while the query runs; the run stops here rather than writing into
      // a recreated or missing index.
      if (!indexState.isValid())
      {
        throw new Exception("Replication job (" + id + ") cancelled due to deleted index.");
      }

      // The mapping updater is given the result set before any row is consumed.
      indexMappingUpdater.using(oss, rs);

      RestHighLevelClient osClient = oss.getClient();

      // Percolators are loaded once per run. The processor collects document IDs from successful
      // bulks and is run only after the last bulk.
      Set<Percolator> percolatorsFromIndex = callback.getAllValidPercolatorsFromIndex(oss, target.getIndex());
      PercolatorsProcessor percolatorsProcessor = new PercolatorsProcessorImpl(oss, target.getIndex(), percolatorsFromIndex);

      DbResultSetToJsonConverter dbResultSetToJsonConverter = createDbResultSetToJsonConverter(dbIdentifier, oss);

      // Replaced by each row's last-update value. It is only assigned to lastUpdateTimestamp after
      // a bulk, which holds at least one row.
      Timestamp lastDate = new Timestamp(stats.getLastRunStartDate().getTime());

      BulkRequest bulkRequest = new BulkRequest().timeout(TimeValue.timeValueSeconds(60));
      boolean firstIteration = true;
      while (rs.next())
      {
        /*
         * explicit code for VAM query
         */
        if (this.settings.getVamOrganizationId() != null)
        {
          // For VAM, a row is skipped unless DELETED is "0" and ORGANIZATIONID matches the
          // configured one. Skipped rows change neither lastDate nor any counter.
          if (!"0".equals(rs.getString("DELETED")) || !this.settings.getVamOrganizationId().equals(rs.getString("ORGANIZATIONID")))
          {
            continue;
          }
        }

        //LastUpdate zeitstempel merken
        if (source.getLastUpdateColumnTimeZoneCalendar() != null)
        {
          // Rows arrive in ascending last-update order, so lastDate is always the newest timestamp
          // read so far.
          lastDate = rs.getTimestamp(source.getLastUpdateColumn(), source.getLastUpdateColumnTimeZoneCalendar());
        }
        else
        {
          lastDate = rs.getTimestamp(source.getLastUpdateColumn());
        }
        this.lastDataRecordTimestamp = lastDate;

        // The record ID built from the id columns becomes the document ID, so replicating a row
        // again overwrites the same document.
        String recordId = OpenSearchRecordID.create(rs, source.getIdColumns());

        // Only the first row is checked. If the stats report that it repeats the first record of
        // the previous run while no exception was recorded, the window did not advance. The thrown
        // exception is recorded, and the guard at the top of run() then cancels later runs.
        if (firstIteration)
        {
          firstIteration = false;
          if (isEndlessLoopCheckEnabled())
          {
            LOGGER.info("{}: endless loop check: recordId={}, recordIdFromFirstReplicatedRecordOfPreviousReplicationJobRun={}", id, recordId, stats.getRecordIdFromFirstReplicatedRecordOfPreviousReplicationJobRun());
            if (stats.replicatesTheSameRecordAgain(recordId, lastDate.toInstant()) && stats.getLastOccurredException() == null)
            {
              LOGGER.error("{}: endless loop detected on record ID {}. I will now cancel this replication job run.", id, recordId);
              throw new ReplicationJobException(CoreErrorCode.REPLICATION_JOB_ENDLESS_LOOP_DETECTED, "Replication job with the ID '${replicationJobId}' has been cancelled due to a detected endless loop. Otherwise it replicates the same database records over and over again. The record ID where the endless loop was detected with was '${recordId}'. Hint: If the database knows the time zone of the 'LastUpdate'-column, this does not need to be specified again in the replication job.", MapUtil.mapOf("replicationJobId", id, "recordId", recordId));
            }
          }
          else
          {
            LOGGER.warn("{}: The endless loop check is disabled due the system property: {}", id, REPLICATION_ENDLESS_LOOP_CHECK_SYSTEM_PROPERTY_NAME);
          }
        }

        XContentBuilder jdbcResultSetContentBuilder = dbResultSetToJsonConverter.resultToJsonObject(rs,
            settings.isSyncFiles(),
            settings.isUnzipSyncedFiles(),
            source.getDateFieldColumnsTimeZoneCalendar(),
            source.getLastUpdateColumn(),
            source.getLastUpdateColumnTimeZoneCalendar());

        IndexRequest indexRequest = new IndexRequest().index(target.getIndex()).id(recordId).source(jdbcResultSetContentBuilder);
        if (settings.isSyncFiles())
        {
          indexRequest.setPipeline(oss.getAttachmentsPipelineName(target.getIndex()));
        }
        bulkRequest.add(indexRequest);

        // Flushes whenever the request reaches blockSize. For example, with a block size of 500
        // and 1234 matching rows, two full bulks go out here and the remaining 234 documents are
        // sent after the loop.
        if (bulkRequest.numberOfActions() == settings.getBlockSize())
        {

          LOGGER.debug("{}: Blocksize reached. Send data to OpenSearch.", id);
          if (!indexState.isValid())
          {
            throw new Exception("Replication job (" + id + ") cancelled due to deleted index.");
          }
          BulkResponse bulkResponse = osClient.bulk(bulkRequest, RequestOptions.DEFAULT);
          LOGGER.debug("{}: OpenSearch call done", id);

          // Successes are counted before the failure check, so a partly failed bulk still adds its
          // indexed documents to the count passed to stats.stop. lastUpdateTimestamp only advances
          // when the whole bulk succeeded.
          overallCounter += getNumberOfSuccessfullyIndexedDocuments(bulkResponse);

          if (bulkResponse.hasFailures())
          {
            throw new Exception(bulkResponse.buildFailureMessage());
          }

          // successfully indexed
          lastUpdateTimestamp = lastDate;
          percolatorsProcessor.keepDatabaseIDsFromBulkResponse(bulkResponse);
          bulkRequest = new BulkRequest().timeout(TimeValue.timeValueSeconds(60));
        }

        // A reset requested mid-run stops reading after the current row; documents already queued
        // are still sent below, and the next run applies the reset.
        if (forcedLastUpdateTimestampOnRestartReset)
        {
          LOGGER.info("{}: Cancelling running replication job due to user request.", id);
          break;
        }
      }
      //Send all other data to OpenSearch
      if (bulkRequest.numberOfActions() > 0)
      {
        if (!indexState.isValid())
        {
          throw new Exception("Replication job (" + id + ") cancelled due to deleted index.");
        }
        BulkResponse bulkResponse = osClient.bulk(bulkRequest, RequestOptions.DEFAULT);
        LOGGER.debug("{}: OpenSearch call done", id);

        overallCounter += getNumberOfSuccessfullyIndexedDocuments(bulkResponse);

        if (bulkResponse.hasFailures())
        {
          throw new Exception(bulkResponse.buildFailureMessage());
        }

        // successfully indexed
        lastUpdateTimestamp = lastDate;
        percolatorsProcessor.keepDatabaseIDsFromBulkResponse(bulkResponse);
      }

      LOGGER.info("{}: call percolator", id);
      // Runs after all bulks so the percolators see every document indexed in this run.
      percolatorsProcessor.process();

      // move slightly forward
      if (overallCounter == 0)
      {
        if (replicatingLatestRecords)
        {
          Timestamp adjustedUpperDateLimit = new Timestamp(upperDateLimitToReplicateLatestRecords.getTime() - TimeUnit.MINUTES.toMillis(15));
          // If the replication job is stuck because there is a high gap between "last upper date limit" and "current replication time"
          // (e.g. the replication job ends up in the past due to resets the following check prevents it from being stuck in an endless loop over and over again.).
          if (lastUpdateTimestamp != null && adjustedUpperDateLimit.getTime() < lastUpdateTimestamp.getTime())
          {
            LOGGER.debug("{}: No data found in latest records range. Do not shift next fetch date lower limit, otherwise the replication will be stuck in an endless loop: {}", id, lastUpdateTimestamp);
          }
          else
          {
            lastUpdateTimestamp = adjustedUpperDateLimit;
            LOGGER.info("{}: No data found in latest records range. Shift next fetch date lower limit to adjusted current time (minus 15 minutes): {}", id, lastUpdateTimestamp);
          }
        }
        else
        {

          // For an empty older window, the bound jumps to the timestamp returned for the next
          // record after the upper limit. If none is returned, including after a logged SQL error,
          // it moves to the upper limit itself.
          Timestamp timestampOfNextRecord = getLowerLimitTimestamp(connection, upperDateLimit);
          if (timestampOfNextRecord != null)
          {
            lastUpdateTimestamp = DateUtil.cloneTimestampWithNanos(timestampOfNextRecord);
            LOGGER.info("{}: No data found in regular range. Shift next fetch date lower limit close to the next existing db record {}", id, lastUpdateTimestamp);
          }
          else
          {
            lastUpdateTimestamp = DateUtil.cloneTimestampWithNanos(upperDateLimit);
            LOGGER.info("{}: No data found in regular range. Shift next fetch date lower limit to {}", id, lastUpdateTimestamp);
          }
        }

      }

      LOGGER.info("{}: Stop replication number {} - {}", id, stats.getJobCount(), new Date());
      LOGGER.info("{}: Replicated {} records in {}ms", id, overallCounter, stats.runningTimeInMillis());

      // The handler decides from the configured interval whether enough time has passed to store
      // the bound in OpenSearch for restarts.
      if (lastUpdateTimestamp != null && lastUpdateTimestampOnRestartHandler.isTimeToPersistTheTimestampUsedToRestartReplication(callback.getReplicationJobsLastUpdateTimestampOnRestartSaveIntervalInMinutes()))
      {
        lastUpdateTimestampOnRestartHandler.saveToIndex(oss, lastUpdateTimestamp);
      }

      if (callback != null)
      {
        callback.onFinished("replication", this, percolatorsProcessor);
      }

      // Cleared only after a fully successful pass, so a recorded endless-loop exception stays in
      // place until a run completes.
      stats.resetLastOccurredException();

    }
    catch (ServiceNotFoundException ex)
    {
      stats.keepAsLastOccurredException(ex);
      LOGGER.error(id + ": Failed to start the replication job. " + ex.getMessage(), ex);
    }
    catch (SQLRecoverableException ex)
    {
      stats.keepAsLastOccurredException(ex);
      LOGGER.error(id + ": Could be that setting the pool properties like pool.testOnBorrow, ... can solve this error (Timeout, BPC-1893): " + ex.getMessage(), ex);
    }
    catch (SQLTimeoutException ex)
    {
      stats.keepAsLastOccurredException(ex);
      LOGGER.error(id + ": SQL timeout error: " + ex.getLocalizedMessage(), ex);
    }
    catch (SQLException ex)
    {
      if ("57014".equals(ex.getSQLState()))
      {
        // SQL state 57014 (query canceled) is reported as a timeout
        ex = new SQLTimeoutException(ex.getMessage() + ". Likely due to a timeout.", ex.getSQLState(), ex.getCause());
      }
      stats.keepAsLastOccurredException(ex);
      LOGGER.error(id + ": SQL error: " + ex.getLocalizedMessage(), ex);
    }
    catch (IOException | OpenSearchException ex)
    {
      stats.keepAsLastOccurredException(ex);
      LOGGER.error(id + ": OpenSearch error: " + ex.getLocalizedMessage(), ex);
    }
    catch (Exception ex)
    {
      stats.keepAsLastOccurredException(ex);
      LOGGER.error(id + ": Unexpected Exception!", ex);
    }
    catch (Throwable ex)
    {
      stats.keepAsLastOccurredException(ex);
      LOGGER.error(id + ": Unexpected Throwable!", ex);
    }
    finally
    {

      // Each close is wrapped separately, so a failing close is logged and the remaining resources
      // are still released. Connection settings are restored before the connection is closed.
      if (preparedStatement != null)
      {
        try
        {
          preparedStatement.close();
        }
        catch (SQLException ex)
        {
          LOGGER.error(id + ": Closing prepared statement failed.", ex);
        }
      }

      if (rs != null)
      {
        try
        {
          rs.close();
        }
        catch (SQLException ex)
        {
          LOGGER.error(id + ": Closing ResultSet failed.", ex);
        }
      }
      if (connection != null)
      {
        if (connectionState != null)
        {
          connectionState.restore();
        }
        try
        {
          connection.close();
        }
        catch (SQLException ex)
        {
          LOGGER.error(id + ": Closing database connection failed.", ex);
        }
      }

      // Called on every path after stats.start(), with the documents indexed so far. The log data
      // is filled afterwards so it holds the final values.
      stats.stop(overallCounter);

      logData.setValues(stats);
      if (settings.isLoggingEnabled())
      {
        callback.persistReplicationJobLogData(logData);
      }

    }
  }

  /**
   * The property value is matched case-insensitively, so "TRUE" or "Yes" keep the check on, while
   * "off" or "false" turn it off.
   */
  private boolean isEndlessLoopCheckEnabled()
  {
    String replicationEndlessLoopCheckValue = System.getProperty(REPLICATION_ENDLESS_LOOP_CHECK_SYSTEM_PROPERTY_NAME, "enabled");
    return Set.of("enabled", "active", "true", "yes", "1").contains(replicationEndlessLoopCheckValue.toLowerCase());
  }

  /**
   * Returns null on a SQL error, which is logged; callers treat that the same as finding no
   * record.
   */
  private Timestamp getLowerLimitTimestamp(Connection connection, Timestamp startFromTimestamp)
  {
    try
    {
      return DbLowerLimitTimestampEvaluator.getLowerLimitTimestamp(
              connection,
              source.getQueryTimeoutInSeconds(),
              source.getCommonTableExpressionQuery(),
              source.getTable(),
              source.getLastUpdateColumn(),
              source.getLastUpdateColumnTimeZoneCalendar(),
              startFromTimestamp);
    }
    catch (SQLException ex)
    {
      LOGGER.error("{}: Could not get lower limit timestamp from database.", id, ex);
    }
    return null;
  }

  /**
   * Counts the items that did not fail; a null response counts as 0.
   */
  private int getNumberOfSuccessfullyIndexedDocuments(BulkResponse bulkResponse)
  {
    int result = 0;
    if (bulkResponse != null)
    {
      for (BulkItemResponse response : bulkResponse.getItems())
      {
        if (!response.isFailed())
        {
          result++;
        }
      }
    }
    return result;
  }

  /**
   * Jobs are equal when their ids are equal, whatever their settings or state.
   */
  @Override
  public boolean equals(Object o)
  {
    if (this == o)
    {
      return true;
    }
    if (!(o instanceof ReplicationJob that) )
    {
      return false;
    }
    return id.equals(that.id);
  }

  /**
   * Hashes only the id, matching equals.
   */
  @Override
  public int hashCode()
  {
    return Objects.hash(id);
  }

  /**
   * Leaves out name, stats and callback.
   */
  @Override
  public String toString()
  {
    return "ReplicationJob{" +
        "id=" + id +
        ", enabled=" + enabled +
        ", settings=" + settings +
        ", source=" + source +
        ", target=" + target +
        ", lastUpdateTimestamp=" + lastUpdateTimestamp +
        ", shadowCopy=" + shadowCopy +
        ", tailSync=" + tailSync +
        ", consistencyCheck=" + consistencyCheck +
        ", indexCleanup=" + indexCleanup +
        '}';
  }

}
