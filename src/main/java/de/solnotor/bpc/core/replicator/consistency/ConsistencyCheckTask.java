/*
 * Counts the source rows in a window with one SQL COUNT on a connection from the data source, then
 * counts the target documents whose converted last-update field falls in the same window with a
 * search engine count request. It logs both counts and returns them as a ConsistencyCheckResult.
 * Both queries use the same from and to instants, computed once at the start, so they cover one
 * fixed window even though they run at different moments. Nothing is written to either side.
 */
package de.solnotor.bpc.core.replicator.consistency;

import de.solnotor.bpc.api.service.OpenSearchService;
import de.solnotor.bpc.core.replicator.DbQueryBuilder;
import de.solnotor.bpc.core.replicator.ReplicationJobSettings;
import de.solnotor.bpc.core.replicator.ReplicationSource;
import de.solnotor.bpc.core.replicator.ReplicationTarget;
import de.solnotor.bpc.util.MapUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.Calendar;
import java.util.Date;
import java.util.concurrent.TimeUnit;

import javax.sql.DataSource;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.opensearch.client.RequestOptions;
import org.opensearch.client.core.CountRequest;
import org.opensearch.index.query.QueryBuilders;

/**
 * Compares the rows of the source with the documents of the target whose last-update value lies
 * after the replication start date and up to the upper limit the replication reads to.
 */
public class ConsistencyCheckTask {

    private static final Logger LOGGER = LogManager.getLogger(ConsistencyCheckTask.class);

    private final String replicationJobId;
    private final ReplicationJobSettings settings;
    private final ReplicationSource source;
    private final ReplicationTarget target;
    private final DataSource dataSource;
    private final OpenSearchService oss;

    public ConsistencyCheckTask(String replicationJobId, ReplicationJobSettings settings, ReplicationSource source, ReplicationTarget target, DataSource dataSource, OpenSearchService oss) {
        this.replicationJobId = replicationJobId;
        this.settings = settings;
        this.source = source;
        this.target = target;
        this.dataSource = dataSource;
        this.oss = oss;
    }

    public ConsistencyCheckResult process() throws Exception {
        Timestamp from = new Timestamp(settings.getReplicationStartDateAsDate().getTime());
        // The upper bound is now minus the job's adjust setting; with 30 it lies 30 seconds in the
        // past, and with 0 it is the current time.
        Timestamp to = new Timestamp(System.currentTimeMillis() - TimeUnit.SECONDS.toMillis(settings.getAdjustUpperDateLimitInSeconds()));
        long sourceCount;
        try (Connection connection = dataSource.getConnection()) {
            // The SQL counts the half-open window (from, to], with the lower bound exclusive and
            // the upper bound inclusive, matching gt and lte on the target side. For a job with a
            // VAM organization id it also keeps only rows with DELETED '0' and that organization,
            // which adds a third parameter.
            String query = new DbQueryBuilder(connection)
                    .withCommonTableExpressionQuery(source.getTable(), source.getCommonTableExpressionQuery())
                    .withQuery("SELECT COUNT(*) FROM $TABLE WHERE $LASTUPDATE_COLUMN > ? AND $LASTUPDATE_COLUMN <= ?"
                            + (settings.getVamOrganizationId() != null ? " AND (DELETED = '0' AND ORGANIZATIONID = ?)" : ""))
                    .withPlaceHolders(MapUtil.mapOf("$TABLE", source.getTable(), "$LASTUPDATE_COLUMN", source.getLastUpdateColumn()))
                    .build();
            try (PreparedStatement preparedStatement = connection.prepareStatement(query)) {
                Calendar calendar = source.getLastUpdateColumnTimeZoneCalendar();
                // Without a configured time zone calendar the JVM's default one is passed, so the
                // timestamps are interpreted in the server's local zone.
                preparedStatement.setTimestamp(1, from, calendar != null ? calendar : Calendar.getInstance());
                preparedStatement.setTimestamp(2, to, calendar != null ? calendar : Calendar.getInstance());
                if (settings.getVamOrganizationId() != null) {
                    preparedStatement.setString(3, settings.getVamOrganizationId());
                }
                try (ResultSet rs = preparedStatement.executeQuery()) {
                    // COUNT(*) always yields exactly one row, so the result of next() is not
                    // checked.
                    rs.next();
                    sourceCount = rs.getLong(1);
                }
            }
        }
        // The column name goes through the target's converter, so the range query hits the
        // document field that holds the last-update value.
        String lastUpdateField = target.getDbColumnNamesToOpenSearchFieldNamesConverter().convert(source.getLastUpdateColumn());
        // The bounds are passed as epoch milliseconds of the same two Timestamps bound into the
        // SQL.
        long targetCount = oss.getClient().count(new CountRequest(target.getIndex())
                .query(QueryBuilders.rangeQuery(lastUpdateField).gt(from.getTime()).lte(to.getTime())), RequestOptions.DEFAULT).getCount();
        ConsistencyCheckResult result = new ConsistencyCheckResult(new Date(from.getTime()), new Date(to.getTime()), sourceCount, targetCount);
        LOGGER.info("{}: {}", replicationJobId, result);
        return result;
    }
}
