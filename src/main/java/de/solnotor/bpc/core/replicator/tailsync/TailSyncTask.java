/*
 * A Quartz job that opens a TailSyncDatabaseHandler on the job's data source for each run. It
 * walks the range in windows of the configured number of days and hands each window to syncBlock,
 * which reads the rows with getRecordData and the documents with a scroll search, then fills one
 * bulk request of index and delete actions. addIndexRequest rereads a row by id, so an indexed
 * document always carries the row's current state. The counters are instance fields summed over
 * all windows and reported in finally, to the TailSync state on success and to the callback's log
 * whenever logging is on.
 */
package de.solnotor.bpc.core.replicator.tailsync;

import de.solnotor.bpc.api.BpcServicesTracker;
import de.solnotor.bpc.api.db.DatabaseManager;
import de.solnotor.bpc.api.service.OpenSearchService;
import de.solnotor.bpc.core.replicator.DatabaseProduct;
import de.solnotor.bpc.core.replicator.DbResultSetToJsonConverter;
import de.solnotor.bpc.core.replicator.OpenSearchHandler;
import de.solnotor.bpc.core.replicator.ReplicationJob;
import de.solnotor.bpc.core.replicator.ReplicationJobCallback;
import de.solnotor.bpc.core.replicator.ReplicationSource;
import de.solnotor.bpc.core.replicator.tailsync.logger.TailsyncLogData;
import de.solnotor.bpc.util.DateUtil;

import java.io.IOException;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.time.Instant;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.sql.DataSource;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.opensearch.action.bulk.BulkRequest;
import org.opensearch.action.bulk.BulkResponse;
import org.opensearch.action.delete.DeleteRequest;
import org.opensearch.action.get.GetRequest;
import org.opensearch.action.index.IndexRequest;
import org.opensearch.action.search.ClearScrollRequest;
import org.opensearch.action.search.SearchRequest;
import org.opensearch.action.search.SearchResponse;
import org.opensearch.action.search.SearchScrollRequest;
import org.opensearch.action.support.WriteRequest;
import org.opensearch.client.RequestOptions;
import org.opensearch.client.RestHighLevelClient;
import org.opensearch.common.unit.TimeValue;
import org.opensearch.index.query.QueryBuilders;
import org.opensearch.search.SearchHit;
import org.opensearch.search.builder.SearchSourceBuilder;
import org.osgi.framework.FrameworkUtil;
import org.quartz.DisallowConcurrentExecution;
import org.quartz.InterruptableJob;
import org.quartz.JobDataMap;
import org.quartz.JobExecutionContext;

/**
 * Brings the target index in line with the database for an older range of last-update values,
 * block by block: a row the index lacks or holds in another version is indexed, a document whose
 * row is gone is deleted. The range runs from the relative start date (by default the start of
 * the replication) to the relative end date.
 */
@DisallowConcurrentExecution
public class TailSyncTask implements InterruptableJob {

    private static final Logger LOGGER = LogManager.getLogger(TailSyncTask.class);

    /**
     * Summed over all windows of a run and passed on at its end; on a failure the log entry gets
     * the values reached so far.
     */
    private long newRecords;
    private long updatedRecords;
    private long deletedRecords;
    /**
     * Set by interrupt(), when the job is stopped; the run ends after the current block.
     */
    private volatile boolean cancelled;

    @Override
    public void interrupt() {
        cancelled = true;
    }

    @Override
    public void execute(JobExecutionContext context) {
        // The trigger's data of a manual start is merged into the job's.
        JobDataMap jobDataMap = context.getMergedJobDataMap();
        ReplicationJob replicationJob = (ReplicationJob) jobDataMap.get("replicationJob");
        ReplicationJobCallback callback = (ReplicationJobCallback) jobDataMap.get("callback");
        // Only Boolean.TRUE counts; a missing key or any other value means a scheduled start.
        boolean manualStart = Boolean.TRUE.equals(jobDataMap.get("isManualStart"));
        String id = replicationJob.getId();
        TailSync tailSync = replicationJob.getTailSync();

        // A manual start runs even when the tail sync is switched off, but never while the job is
        // disabled or while another tail sync of it is running.
        if (tailSync.isRunning() || !replicationJob.isEnabled() || (!tailSync.isEnabled() && !manualStart)) {
            LOGGER.warn("{}: Skipping the tail sync: running={}, job enabled={}, tail sync enabled={}, manual start={}", id,
                    tailSync.isRunning(), replicationJob.isEnabled(), tailSync.isEnabled(), manualStart);
            return;
        }
        // Set before any work so that the finally block, which always clears it, pairs with it.
        tailSync.setRunning(true);
        tailSync.setLastRunStart(new Date());
        Timestamp startTimestamp = null;
        Timestamp endTimestamp = null;
        Throwable error = null;
        TailSyncDatabaseHandler handler = null;
        ReplicationSource source = replicationJob.getSource();
        try (BpcServicesTracker<DatabaseManager> databaseManagerTracker = new BpcServicesTracker<>(
                FrameworkUtil.getBundle(TailSyncTask.class).getBundleContext(), DatabaseManager.class)) {
            DataSource dataSource = databaseManagerTracker.getService().getDataSource(source.getDataSourceName());
            OpenSearchService oss = callback.getOpenSearchService();
            DatabaseProduct.Identifier identifier;
            // A short-lived connection, closed at once, used only to learn the database product
            // for the converter.
            try (Connection connection = dataSource.getConnection()) {
                identifier = DatabaseProduct.getIdentifier(connection);
            }
            DbResultSetToJsonConverter converter = replicationJob.createDbResultSetToJsonConverter(identifier, oss);

            handler = new TailSyncDatabaseHandler(dataSource, id);
            // Prepares the handler before any window: read-uncommitted on or off, the VAM filter
            // for the job's organization id, the range statements sized by the block size, then
            // the statement that fetches a row by id.
            handler.enableReadUncommitted(tailSync.isReadUncommittedEnabled());
            handler.initVamWorkaround(replicationJob.getSettings().getVamOrganizationId());
            handler.initSelectByRangePreparedStatements(tailSync.getBlockSize(), source);
            handler.initSelectByIdPreparedStatement(source);

            // A blank or missing relative start falls back to the replication start date, so the
            // first window then begins where the replication's own range begins.
            startTimestamp = new Timestamp((tailSync.getRelativeStartDate() == null || tailSync.getRelativeStartDate().isBlank()
                    ? replicationJob.getSettings().getReplicationStartDateAsDate()
                    : DateUtil.getDateForRelativeValue(tailSync.getRelativeStartDate())).getTime());
            endTimestamp = new Timestamp(DateUtil.getDateForRelativeValue(tailSync.getRelativeEndDate()).getTime());
            LOGGER.info("{}: Tail sync from {} to {}", id, startTimestamp, endTimestamp);

            // Windows are block-day-range days long, and the last one is cut at the end; for
            // example, with 7 days from day 0 to day 20 the windows are (0,7], (7,14] and (14,20].
            // A stop takes effect before the next window, so the current one always completes, and
            // when the start is not before the end no window runs.
            for (Timestamp lower = startTimestamp; lower.before(endTimestamp) && !cancelled; ) {
                Timestamp upper = DateUtil.addDaysToTimestamp(tailSync.getBlockDayRange(), lower);
                upper = upper.after(endTimestamp) ? endTimestamp : upper;
                syncBlock(replicationJob, oss, handler, converter, lower, upper);
                lower = upper;
            }
            // Thrown so that a stop goes through the catch below: it is counted as an error,
            // logged with the partial counters, and no run is counted.
            if (cancelled) {
                throw new InterruptedException("The tail sync was stopped.");
            }

            // Only after all windows succeeded, documents older than the relative delete date are
            // removed whether or not their rows still exist, and they are counted as deleted.
            if (tailSync.getRelativeDeleteOlderThanDate() != null && !tailSync.getRelativeDeleteOlderThanDate().isBlank()) {
                deletedRecords += new OpenSearchHandler(oss, replicationJob.getTarget(), id).deleteDocumentsOlderThan(source.getLastUpdateColumn(),
                        new Timestamp(DateUtil.getDateForRelativeValue(tailSync.getRelativeDeleteOlderThanDate()).getTime()));
            }
            tailSync.addTailSyncLastRunRecords(newRecords, updatedRecords, deletedRecords);
            tailSync.increaseRunCount();
            LOGGER.info("{}: Tail sync done: {} new, {} updated, {} deleted", id, newRecords, updatedRecords, deletedRecords);
        } catch (Throwable ex) {
            error = ex;
            tailSync.increaseErrorCount();
            LOGGER.error("{}: The tail sync failed.", id, ex);
        } finally {
            // handler is still null when the failure came before it was created, for example when
            // the data source lookup failed.
            if (handler != null) {
                handler.destroy();
            }
            tailSync.setRunning(false);
            tailSync.setLastRunEnd(new Date());
            // The log entry carries the window bounds as far as they were computed, null when the
            // failure came earlier, and the counters as they stood.
            if (tailSync.isLoggingEnabled()) {
                callback.logTailsyncData(new TailsyncLogData(id, manualStart, tailSync.getLastRunStart(), tailSync.getLastRunEnd(),
                        startTimestamp, endTimestamp, newRecords, updatedRecords, deletedRecords, error));
            }
        }
    }

    /**
     * Compares the rows and the documents whose last-update value lies in (lower, upper].
     */
    private void syncBlock(ReplicationJob replicationJob, OpenSearchService oss, TailSyncDatabaseHandler handler,
            DbResultSetToJsonConverter converter, Timestamp lower, Timestamp upper) throws Throwable {
        ReplicationSource source = replicationJob.getSource();
        // The rows of the window are keyed by record id; a read error comes back as a value and is
        // rethrown here, which ends the whole run.
        GetDataResult rows = handler.getRecordData(source.getIdColumns(), source.getLastUpdateColumn(),
                source.getLastUpdateColumnTimeZoneCalendar(), lower, upper);
        if (rows.getError() != null) {
            throw rows.getError();
        }
        String lastUpdateField = replicationJob.getTarget().getDbColumnNamesToOpenSearchFieldNamesConverter().convert(source.getLastUpdateColumn());
        // All documents of the window are held in memory, keyed by document id, so each row is
        // matched with one map lookup.
        Map<String, Map<String, Object>> documents = readDocuments(replicationJob, oss.getClient(), lastUpdateField, lower, upper);
        String index = replicationJob.getTarget().getIndex();
        // WAIT_UNTIL makes the bulk call return only once its changes are searchable, so a
        // document moved into a later window is found by that window's scroll.
        BulkRequest bulk = new BulkRequest().setRefreshPolicy(WriteRequest.RefreshPolicy.WAIT_UNTIL);

        for (RecordData row : rows.getData().values()) {
            // remove, not get: whatever is left in documents after this loop has no row in the
            // window.
            Map<String, Object> document = documents.remove(row.getRecordId());
            // Equal millisecond values mean the document is current, so it is skipped; for
            // example, a stored 1000 and a row at 1000 ms. A document without the field gives -1
            // and is reindexed.
            if (document != null && millisOf(document.get(lastUpdateField)) == row.getLastUpdateTimestamp().getTime()) {
                continue;
            }
            // For a row without a document in this window, an exists call decides whether it
            // counts as updated or as new, because its document may sit in another window under an
            // older last-update value.
            boolean known = document != null || oss.getClient().exists(new GetRequest(index, row.getRecordId()), RequestOptions.DEFAULT);
            // A row deleted between the range read and this reread is neither indexed nor counted.
            if (addIndexRequest(replicationJob, oss, handler, converter, row, bulk)) {
                if (known) {
                    updatedRecords++;
                } else {
                    newRecords++;
                }
            }
        }
        // Documents of the range without a row in it: the row is gone, or it moved out of the range.
        for (Map.Entry<String, Map<String, Object>> document : documents.entrySet()) {
            // The id values are rebuilt from the document's fields through the same
            // column-to-field conversion, so the row can be looked up by id.
            LinkedHashMap<String, Object> idValues = new LinkedHashMap<>();
            for (String idColumn : source.getIdColumns()) {
                idValues.put(idColumn, document.getValue().get(replicationJob.getTarget().getDbColumnNamesToOpenSearchFieldNamesConverter().convert(idColumn)));
            }
            // If the reread finds the row, its current version overwrites the document and counts
            // as updated; only when no row is found is the document deleted below.
            if (addIndexRequest(replicationJob, oss, handler, converter, new RecordData(idValues, null), bulk)) {
                updatedRecords++;
            } else {
                // Deleted under the document's own id, as returned by the search, not under a
                // recomputed one.
                bulk.add(new DeleteRequest(index, document.getKey()));
                deletedRecords++;
            }
        }
        // One bulk request per window, and nothing is sent for an empty window. A failed item
        // aborts the run with an IOException, while the other items of the same bulk may already
        // have been applied.
        if (bulk.numberOfActions() > 0) {
            BulkResponse response = oss.getClient().bulk(bulk, RequestOptions.DEFAULT);
            if (response.hasFailures()) {
                throw new IOException(response.buildFailureMessage());
            }
        }
    }

    /**
     * Adds the index request of the row's current version; false when the row is gone.
     */
    private boolean addIndexRequest(ReplicationJob replicationJob, OpenSearchService oss, TailSyncDatabaseHandler handler, DbResultSetToJsonConverter converter,
            RecordData row, BulkRequest bulk) throws SQLException, IOException {
        ReplicationSource source = replicationJob.getSource();
        // The row is reread by its id values, so the document gets every column as it is now, not
        // as the range query saw it.
        try (ResultSet rs = handler.getDatabaseRecordByID(source.getIdColumns(), row)) {
            // No row: the caller decides whether that means nothing to index or a delete.
            if (!rs.next()) {
                return false;
            }
            IndexRequest request = new IndexRequest(replicationJob.getTarget().getIndex()).id(row.getRecordId())
                    .source(converter.resultToJsonObject(rs, replicationJob.getSettings().isSyncFiles(), replicationJob.getSettings().isUnzipSyncedFiles(),
                            source.getDateFieldColumnsTimeZoneCalendar(), source.getLastUpdateColumn(), source.getLastUpdateColumnTimeZoneCalendar()));
            // With file sync on, the target's attachment pipeline is set on each request, as
            // during the shadow copy.
            bulk.add(replicationJob.getSettings().isSyncFiles() ? request.setPipeline(oss.getAttachmentsPipelineName(replicationJob.getTarget().getIndex())) : request);
            return true;
        }
    }

    /**
     * Scrolls through every document of the window in pages of the tail sync block size, keeping
     * the scroll context alive for one minute between pages, and returns each document's source
     * keyed by id. For example, with a block size of 1000 and 2,500 documents it reads pages of
     * 1000, 1000 and 500 and then one empty page, which ends the loop; that last scroll id is then
     * cleared.
     */
    private static Map<String, Map<String, Object>> readDocuments(ReplicationJob replicationJob, RestHighLevelClient client, String lastUpdateField,
            Timestamp lower, Timestamp upper) throws IOException {
        // The range uses gt and lte, so the window (lower, upper] matches the one the rows were
        // read over.
        SearchRequest request = new SearchRequest(replicationJob.getTarget().getIndex()).scroll(TimeValue.timeValueMinutes(1))
                .source(new SearchSourceBuilder().size(replicationJob.getTailSync().getBlockSize())
                        .query(QueryBuilders.rangeQuery(lastUpdateField).gt(lower.getTime()).lte(upper.getTime())));
        Map<String, Map<String, Object>> documents = new HashMap<>();
        SearchResponse response = client.search(request, RequestOptions.DEFAULT);
        while (response.getHits().getHits().length > 0) {
            for (SearchHit hit : response.getHits().getHits()) {
                documents.put(hit.getId(), hit.getSourceAsMap());
            }
            response = client.scroll(new SearchScrollRequest(response.getScrollId()).scroll(TimeValue.timeValueMinutes(1)), RequestOptions.DEFAULT);
        }
        ClearScrollRequest clearScroll = new ClearScrollRequest();
        clearScroll.addScrollId(response.getScrollId());
        client.clearScroll(clearScroll, RequestOptions.DEFAULT);
        return documents;
    }

    /**
     * Turns the stored last-update value into epoch milliseconds: a number is taken as it is, a
     * missing value gives -1, which differs from any row time after 1970, and text is parsed with
     * Instant.parse, which throws for anything but an ISO-8601 instant, such as a date without a
     * zone.
     */
    private static long millisOf(Object value) {
        return value instanceof Number number ? number.longValue() : value == null ? -1 : Instant.parse(value.toString()).toEpochMilli();
    }
}
