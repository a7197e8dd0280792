/*
 * Runs as a Quartz job. execute reads the ReplicationJob from the merged job data, refuses to
 * start while a shadow copy or a replication run of the job is active, marks the shadow copy
 * running and looks up the database and search services through OSGi service trackers. It then
 * recreates the shadow index, streams the matching rows into it through copy and send, refreshes
 * it, empties the target with a delete-by-query, reindexes the shadow into the target and drops
 * the shadow. A failure before the delete-by-query leaves the target untouched, and the running
 * flag is cleared in finally on every path.
 */
package de.solnotor.bpc.core.replicator.shadowcopy;

import de.solnotor.bpc.api.BpcServicesTracker;
import de.solnotor.bpc.api.db.DatabaseManager;
import de.solnotor.bpc.api.service.OpenSearchService;
import de.solnotor.bpc.core.replicator.DatabaseProduct;
import de.solnotor.bpc.core.replicator.DbConnectionState;
import de.solnotor.bpc.core.replicator.DbQueryBuilder;
import de.solnotor.bpc.core.replicator.DbResultSetToJsonConverter;
import de.solnotor.bpc.core.replicator.OpenSearchRecordID;
import de.solnotor.bpc.core.replicator.ReplicationJob;
import de.solnotor.bpc.core.replicator.ReplicationJobSettings;
import de.solnotor.bpc.core.replicator.ReplicationSource;
import de.solnotor.bpc.core.replicator.ReplicationTarget;
import de.solnotor.bpc.util.MapUtil;

import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.Locale;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.opensearch.action.admin.indices.delete.DeleteIndexRequest;
import org.opensearch.action.admin.indices.refresh.RefreshRequest;
import org.opensearch.action.bulk.BulkRequest;
import org.opensearch.action.bulk.BulkResponse;
import org.opensearch.action.index.IndexRequest;
import org.opensearch.client.RequestOptions;
import org.opensearch.client.RestHighLevelClient;
import org.opensearch.index.query.QueryBuilders;
import org.opensearch.index.reindex.DeleteByQueryRequest;
import org.opensearch.index.reindex.ReindexRequest;
import org.osgi.framework.BundleContext;
import org.osgi.framework.FrameworkUtil;
import org.quartz.DisallowConcurrentExecution;
import org.quartz.InterruptableJob;
import org.quartz.JobExecutionContext;

/**
 * Rebuilds the target index of a replication job from the database: every row after the start
 * date is copied into a fresh shadow index, which then replaces the target's documents, so that
 * documents whose rows are gone are dropped. The job's replication waits meanwhile.
 */
@DisallowConcurrentExecution
public class ShadowCopyTask implements InterruptableJob {

    private static final Logger LOGGER = LogManager.getLogger(ShadowCopyTask.class);

    /**
     * Set by interrupt(), when the job is stopped; the target is then left as it is.
     */
    private volatile boolean cancelled;

    @Override
    public void interrupt() {
        cancelled = true;
    }

    @Override
    public void execute(JobExecutionContext context) {
        ReplicationJob replicationJob = (ReplicationJob) context.getMergedJobDataMap().get("replicationJob");
        ShadowCopy shadowCopy = replicationJob.getShadowCopy();
        String id = replicationJob.getId();
        // Skips when another shadow copy of the job is running, when the job or its shadow copy is
        // switched off, or when the replication itself is running; @DisallowConcurrentExecution
        // additionally keeps Quartz from running this job twice at once.
        if (shadowCopy.isRunning() || !replicationJob.isEnabled() || !shadowCopy.isEnabled() || replicationJob.getStats().isRunning()) {
            LOGGER.warn("{}: Skipping the shadow copy: running={}, job enabled={}, shadow copy enabled={}, replication running={}", id,
                    shadowCopy.isRunning(), replicationJob.isEnabled(), shadowCopy.isEnabled(), replicationJob.getStats().isRunning());
            return;
        }
        shadowCopy.started();
        // The services are looked up per run through the bundle's context, and both trackers are
        // closed by try-with-resources when the run ends, whether it succeeded or not.
        BundleContext bundleContext = FrameworkUtil.getBundle(ShadowCopyTask.class).getBundleContext();
        try (BpcServicesTracker<DatabaseManager> databaseManagerTracker = new BpcServicesTracker<>(bundleContext, DatabaseManager.class);
             BpcServicesTracker<OpenSearchService> openSearchServiceTracker = new BpcServicesTracker<>(bundleContext, OpenSearchService.class)) {
            OpenSearchService oss = openSearchServiceTracker.getService();
            ReplicationTarget target = replicationJob.getTarget();
            RestHighLevelClient client = oss.getClient();
            // Lowercased with Locale.ROOT because index names must be lowercase; for example, a
            // target Orders gives orders-shadow.
            String shadowIndex = (target.getIndex() + "-shadow").toLowerCase(Locale.ROOT);
            // A shadow index left by an earlier stopped or failed run is dropped, so the copy
            // starts from an empty index.
            if (oss.existsIndex(shadowIndex)) {
                client.indices().delete(new DeleteIndexRequest(shadowIndex), RequestOptions.DEFAULT);
            }
            // Created with the target's own creation settings and mappings when they are
            // configured, so the copied documents are shaped as in the target; otherwise the
            // service's default settings and null mappings are passed.
            oss.createIndex(shadowIndex, target.hasIndexCreationSettings() ? target.getIndexCreationSettings() : oss.getDefaultIndexCreationSettings(),
                    target.hasIndexMappings() ? target.getIndexMappings() : null);

            long records;
            // A connection from the job's named data source, closed right after the copy and
            // before any further search engine step.
            try (Connection connection = databaseManagerTracker.getService().getDataSource(replicationJob.getSource().getDataSourceName()).getConnection()) {
                records = copy(replicationJob, oss, connection, shadowIndex);
            }
            // Refreshed so that the reindex below finds every document just bulk-indexed.
            client.indices().refresh(new RefreshRequest(shadowIndex), RequestOptions.DEFAULT);
            // Checked once, after the copy: a stop during the copy still lets the whole copy run,
            // but the target is not touched and the shadow index stays until the next run deletes
            // it.
            if (cancelled) {
                throw new InterruptedException("The shadow copy was stopped before it replaced the documents of " + target.getIndex());
            }

            // Empties the target rather than dropping it, so the index and its settings and
            // mappings stay; setRefresh(true) makes the deletions visible before the reindex
            // writes.
            client.deleteByQuery(new DeleteByQueryRequest(target.getIndex()).setQuery(QueryBuilders.matchAllQuery()).setRefresh(true), RequestOptions.DEFAULT);
            // Keeps each document's id, so the target ends with exactly the shadow's documents
            // under the ids the copy gave them.
            client.reindex(new ReindexRequest().setSourceIndices(shadowIndex).setDestIndex(target.getIndex()).setRefresh(true), RequestOptions.DEFAULT);
            // Dropped only after a successful reindex; after a failure it stays and is deleted at
            // the start of the next run.
            client.indices().delete(new DeleteIndexRequest(shadowIndex), RequestOptions.DEFAULT);

            shadowCopy.increaseRunCount();
            LOGGER.info("{}: Shadow copy of {} records done", id, records);
        } catch (Exception ex) {
            LOGGER.error("{}: The shadow copy failed.", id, ex);
        } finally {
            shadowCopy.stopped();
        }
    }

    /**
     * Streams every row whose last-update value is after the replication start date, oldest first,
     * through the job's converter into bulk requests of the job's block size, and returns how many
     * rows it indexed. Autocommit is switched off for the read so the fetch size can bound how
     * many rows the driver holds at once, since some JDBC drivers ignore it in autocommit mode.
     * The connection's earlier state is restored in finally.
     */
    private static long copy(ReplicationJob replicationJob, OpenSearchService oss, Connection connection, String shadowIndex) throws Exception {
        ReplicationSource source = replicationJob.getSource();
        ReplicationJobSettings settings = replicationJob.getSettings();
        DbConnectionState connectionState = DbConnectionState.fromConnection(connection);
        connectionState.setAutoCommit(false);
        try {
            DbResultSetToJsonConverter converter = replicationJob.createDbResultSetToJsonConverter(DatabaseProduct.getIdentifier(connection), oss);
            // Unlike the tail sync and the consistency check, the query has no upper bound, so
            // rows changed up to the moment of the query are copied too.
            String query = new DbQueryBuilder(connection)
                    .withCommonTableExpressionQuery(source.getTable(), source.getCommonTableExpressionQuery())
                    .withQuery("SELECT * FROM $TABLE WHERE $LASTUPDATE_COLUMN > ? ORDER BY $LASTUPDATE_COLUMN ASC")
                    .withPlaceHolders(MapUtil.mapOf("$TABLE", source.getTable(), "$LASTUPDATE_COLUMN", source.getLastUpdateColumn()))
                    .build();
            long records = 0;
            // Forward-only and read-only, with the fetch size set below, so rows can be streamed
            // instead of loading the whole table.
            try (PreparedStatement preparedStatement = connection.prepareStatement(query, ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY)) {
                Timestamp startDate = new Timestamp(settings.getReplicationStartDateAsDate().getTime());
                // Without a time zone calendar the JDBC default applies, which is the JVM's time
                // zone.
                if (source.getLastUpdateColumnTimeZoneCalendar() != null) {
                    preparedStatement.setTimestamp(1, startDate, source.getLastUpdateColumnTimeZoneCalendar());
                } else {
                    preparedStatement.setTimestamp(1, startDate);
                }
                preparedStatement.setFetchSize(settings.getBlockSize());
                try (ResultSet rs = preparedStatement.executeQuery()) {
                    BulkRequest bulk = new BulkRequest();
                    while (rs.next()) {
                        // For jobs with a VAM organization id the SQL itself does not filter, so
                        // rows whose DELETED is not '0' or that belong to another organization are
                        // read and skipped here, and they are not counted in records.
                        if (settings.getVamOrganizationId() != null
                                && (!"0".equals(rs.getString("DELETED")) || !settings.getVamOrganizationId().equals(rs.getString("ORGANIZATIONID")))) {
                            continue;
                        }
                        // The id is built by OpenSearchRecordID from the source's id columns, the
                        // same helper the tail sync uses, so a row gets the same document id in
                        // the shadow as in the target.
                        IndexRequest request = new IndexRequest(shadowIndex).id(OpenSearchRecordID.create(rs, source.getIdColumns()))
                                .source(converter.resultToJsonObject(rs, settings.isSyncFiles(), settings.isUnzipSyncedFiles(),
                                        source.getDateFieldColumnsTimeZoneCalendar(), source.getLastUpdateColumn(), source.getLastUpdateColumnTimeZoneCalendar()));
                        // With file sync on, the shadow index's attachment pipeline is set on each
                        // request, so the files are processed while the shadow is filled.
                        bulk.add(settings.isSyncFiles() ? request.setPipeline(oss.getAttachmentsPipelineName(shadowIndex)) : request);
                        records++;
                        // Flushes once a block is full; for example, with a block size of 500 and
                        // 1,201 rows, two full requests go out in the loop and the last 201 rows
                        // go out after it.
                        if (bulk.numberOfActions() >= settings.getBlockSize()) {
                            send(oss, bulk);
                            bulk = new BulkRequest();
                        }
                    }
                    send(oss, bulk);
                }
            }
            return records;
        } finally {
            // Runs even when the copy fails, before the caller closes the connection.
            connectionState.restore();
        }
    }

    /**
     * Does nothing for an empty bulk, which happens when no row matched or the row count is an
     * exact multiple of the block size. Any failed item turns the whole response into an
     * IOException, which aborts the shadow copy before the target is touched.
     */
    private static void send(OpenSearchService oss, BulkRequest bulk) throws IOException {
        if (bulk.numberOfActions() > 0) {
            BulkResponse response = oss.getClient().bulk(bulk, RequestOptions.DEFAULT);
            if (response.hasFailures()) {
                throw new IOException(response.buildFailureMessage());
            }
        }
    }
}
