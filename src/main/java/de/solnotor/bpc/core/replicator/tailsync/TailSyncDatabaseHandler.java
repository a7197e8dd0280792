package de.solnotor.bpc.core.replicator.tailsync;

import de.solnotor.bpc.core.replicator.DbConnectionState;
import de.solnotor.bpc.core.replicator.DbLowerLimitTimestampEvaluator;
import de.solnotor.bpc.core.replicator.DbQueryBuilder;
import de.solnotor.bpc.core.replicator.OpenSearchRecordID;
import de.solnotor.bpc.core.replicator.ReplicationJobSettings;
import de.solnotor.bpc.core.replicator.ReplicationSource;
import de.solnotor.bpc.util.MapUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.sql.DataSource;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Handles all database related operations for tail sync.
 */
class TailSyncDatabaseHandler {

    private static final Logger LOGGER = LogManager.getLogger(TailSyncDatabaseHandler.class);

    private final String replicationJobId;
    private final Connection dbConnection;
    private final DbConnectionState dbConnectionState;
    /**
     * Both statements stay null until their init method runs. getRecordData then reports the
     * failure in its result, while getDatabaseRecordByID throws.
     */
    private PreparedStatement selectByRangePreparedStatement = null;
    private PreparedStatement selectByIdPreparedStatement = null;
    /**
     * The range query's shape is fixed when it is prepared. initVamWorkaround must therefore run
     * before initSelectByRangePreparedStatements, or the bound parameters won't match the SQL.
     */
    private boolean vamWorkaroundActive = false;
    private String vamOrganizationId = null;

    /**
     * Create a new tail sync database handler and initializes the database connection.
     *
     * @param dataSource       a data source to get a database connection from
     * @param replicationJobId the job id to use in log messages
     * @throws SQLException on SQL errors
     */
    TailSyncDatabaseHandler(DataSource dataSource, String replicationJobId) throws SQLException {
        this.replicationJobId = replicationJobId;
        // Connection changes go through dbConnectionState, and destroy() calls restore() on it
        // before closing the connection.
        this.dbConnection = dataSource.getConnection();
        try {
            this.dbConnectionState = DbConnectionState.fromConnection(dbConnection);
            // configure the connection
            dbConnectionState.setAutoCommit(false);
        } catch (SQLException | RuntimeException ex) {
            // No handler exists to destroy, so the connection is closed here.
            dbConnection.close();
            throw ex;
        }
    }

    /**
     * Destroy the tail sync database handler.
     * <p>
     * After this call the tail sync database handler can't be reused.
     */
    void destroy() {
        // Order is statements, then connection state, then connection. Each close failure is only
        // logged, so later steps still run.
        LOGGER.info("{}: destroy", replicationJobId);
        if (selectByRangePreparedStatement != null) {
            try {
                selectByRangePreparedStatement.close();
            } catch (SQLException ex) {
                LOGGER.error("{}: Closing 'select by range' prepared statement failed.", replicationJobId, ex);
            }
        }
        if (selectByIdPreparedStatement != null) {
            try {
                selectByIdPreparedStatement.close();
            } catch (SQLException ex) {
                LOGGER.error("{}: Closing 'select by id' prepared statement failed.", replicationJobId, ex);
            }
        }
        if (dbConnection != null) {
            // restore database connection state
            dbConnectionState.restore();
            // close database connection
            try {
                dbConnection.close();
            } catch (SQLException ex) {
                LOGGER.error("{}: Closing database connection failed.", replicationJobId, ex);
            }
        }
    }

    /**
     * Enables the read uncommitted transaction isolation level if requested.
     *
     * @param enableReadUncommitted true to enable the read uncommitted transaction isolation level
     */
    void enableReadUncommitted(boolean enableReadUncommitted) {
        // Passing false leaves the isolation level as it was. Within this class only destroy()'s
        // restore() reverses the change.
        if (enableReadUncommitted) {
            // we can now modify the connection
            dbConnectionState.setReadUncommitted(true);
        }
    }

    /**
     * Activates the VAM soft delete workaround if an organization id is given.
     *
     * @param vamOrganizationId the organization id to filter on
     */
    void initVamWorkaround(String vamOrganizationId) {
        // Any non-null id, including an empty string, activates the workaround. Null turns it off.
        this.vamWorkaroundActive = vamOrganizationId != null;
        this.vamOrganizationId = vamOrganizationId;
    }

    /**
     * Initializes the prepared statement used to get data by database id.
     *
     * @param replicationSource the replication source to get information
     * @throws SQLException on SQL errors
     */
    void initSelectByIdPreparedStatement(ReplicationSource replicationSource) throws SQLException {
        // The query has one '?' per id column, in array order. getDatabaseRecordByID binds them by
        // that same order at index 1 + i.
        this.selectByIdPreparedStatement = createSelectByIdPreparedStatement(
                replicationSource.getCommonTableExpressionQuery(), replicationSource.getTable(), replicationSource.getIdColumns());
    }

    /**
     * Initializes the prepared statement used to get data by last update date.
     *
     * @param blockSize         the number of rows to treat as a block
     * @param replicationSource the replication source to get information
     * @throws SQLException on SQL errors
     */
    void initSelectByRangePreparedStatements(int blockSize, ReplicationSource replicationSource) throws SQLException {
        this.selectByRangePreparedStatement = createSelectByRangePreparedStatement(
                replicationSource.getCommonTableExpressionQuery(), replicationSource.getTable(), replicationSource.getIdColumns(), replicationSource.getLastUpdateColumn());

        // define block size via the fetch size of the prepared statement
        selectByRangePreparedStatement.setFetchSize(blockSize);
    }

    /**
     * Returns a prepared statement to get a record via the id column names ($COLUMN)
     *
     * @param dbCommonTableExpressionQuery the common table expression
     * @param dbTable                      the table or view name to get the data from
     * @param dbIdColumnNames              the id column names to get the data by (1..n)
     * @return an initialized prepared statement
     * @throws SQLException on SQL errors
     */
    private PreparedStatement createSelectByIdPreparedStatement(String dbCommonTableExpressionQuery,
                                                               String dbTable,
                                                               String[] dbIdColumnNames) throws SQLException {
        LOGGER.debug("createSelectByIdPreparedStatement dbCommonTableExpressionQuery={}, dbTable={}, dbIdColumnNames={}",
                dbCommonTableExpressionQuery, dbTable, dbIdColumnNames);
        String query = new DbQueryBuilder(dbConnection)
                .withCommonTableExpressionQuery(dbTable, dbCommonTableExpressionQuery)
                .withQuery("SELECT * FROM $TABLE WHERE $COLUMN = ?[ AND ]")
                .withPlaceHolders(MapUtil.mapOf(
                        "$TABLE", dbTable,
                        "$COLUMN = ?[ AND ]", dbIdColumnNames))
                .build();
        LOGGER.info("{}: Prepared 'select by id' statement: {}", replicationJobId, query);
        return dbConnection.prepareStatement(query, ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY);
    }

    /**
     * Returns a prepared statement to get records within a last update date range
     *
     * @param dbCommonTableExpressionQuery the common table expression
     * @param dbTable                      the table or view name to get the data from
     * @param dbIdColumnNames              the record id column names
     * @param dbLastUpdateColumnName       the last update date column name
     * @return an initialized prepared statement
     * @throws SQLException on SQL errors
     */
    private PreparedStatement createSelectByRangePreparedStatement(String dbCommonTableExpressionQuery,
                                                                  String dbTable,
                                                                  String[] dbIdColumnNames,
                                                                  String dbLastUpdateColumnName) throws SQLException {
        LOGGER.debug("createSelectByRangePreparedStatement dbCommonTableExpressionQuery={}, dbTable={}, dbIdColumnNames={}, dbLastUpdateColumnName={}",
                dbCommonTableExpressionQuery, dbTable, dbIdColumnNames, dbLastUpdateColumnName);

        // The id columns come first, then the last-update column. If the last-update column is
        // also an id column, it is selected twice.
        List<String> columnsToSelect = new ArrayList<>();
        columnsToSelect.addAll(Arrays.asList(dbIdColumnNames));
        columnsToSelect.add(dbLastUpdateColumnName);

        String query;
        // Only this variant has a third parameter. getRecordData binds index 3 based on the same
        // flag, so the flag must not change after preparing.
        if (vamWorkaroundActive) {
            query = new DbQueryBuilder(dbConnection)
                    .withCommonTableExpressionQuery(dbTable, dbCommonTableExpressionQuery)
                    .withQuery("SELECT $COLUMNS_TO_SELECT[] FROM $TABLE " +
                            "WHERE $LASTUPDATE_COLUMN > ? " +
                            "AND $LASTUPDATE_COLUMN <= ? " +
                            "AND (DELETED = '0' AND ORGANIZATIONID = ?) " +
                            "ORDER BY $LASTUPDATE_COLUMN ASC")
                    .withPlaceHolders(MapUtil.mapOf(
                            "$COLUMNS_TO_SELECT[]", columnsToSelect,
                            "$TABLE", dbTable,
                            "$LASTUPDATE_COLUMN", dbLastUpdateColumnName))
                    .build();
        } else {
            query = new DbQueryBuilder(dbConnection)
                    .withCommonTableExpressionQuery(dbTable, dbCommonTableExpressionQuery)
                    .withQuery("SELECT $COLUMNS_TO_SELECT[] FROM $TABLE " +
                            "WHERE $LASTUPDATE_COLUMN > ? " +
                            "AND $LASTUPDATE_COLUMN <= ? " +
                            "ORDER BY $LASTUPDATE_COLUMN ASC")
                    .withPlaceHolders(MapUtil.mapOf(
                            "$COLUMNS_TO_SELECT[]", columnsToSelect,
                            "$TABLE", dbTable,
                            "$LASTUPDATE_COLUMN", dbLastUpdateColumnName))
                    .build();
        }
        LOGGER.info("{}: Prepared 'select by lastupdate date' statement: {}", replicationJobId, query);
        return dbConnection.prepareStatement(query, ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY);
    }

    /**
     * Evaluates the timestamp to start for the replication.
     *
     * @param replicationJobSettings the replication job settings to get information
     * @param replicationSource      the replication source to get information
     * @return a timestamp to start
     * @throws SQLException on SQL errors
     */
    Timestamp evaluateStartTimestamp(ReplicationJobSettings replicationJobSettings,
                                     ReplicationSource replicationSource) throws SQLException {
        LOGGER.debug("{}: evaluateStartTimestamp replicationJobSettings={}, replicationSource={}",
                replicationJobId, replicationJobSettings, replicationSource);

        Timestamp startTimestamp = new Timestamp(replicationJobSettings.getReplicationStartDateAsDate().getTime());
        // move the start date up to the oldest record if there is none before it
        Timestamp lowerLimitTimestamp = DbLowerLimitTimestampEvaluator.getLowerLimitTimestamp(
                dbConnection,
                replicationSource.getQueryTimeoutInSeconds(),
                replicationSource.getCommonTableExpressionQuery(),
                replicationSource.getTable(),
                replicationSource.getLastUpdateColumn(),
                replicationSource.getLastUpdateColumnTimeZoneCalendar(),
                startTimestamp);
        // The start is only ever moved later, never earlier. A null lower limit keeps the
        // configured start.
        if (lowerLimitTimestamp != null && lowerLimitTimestamp.after(startTimestamp)) {
            LOGGER.info("{}: Fittet start date to oldest record found in range. Old limit: {} new limit: {}",
                    replicationJobId, startTimestamp, lowerLimitTimestamp);
            return lowerLimitTimestamp;
        }
        LOGGER.info("{}: No lower limit fitting needed", replicationJobId);
        return startTimestamp;
    }

    /**
     * Returns the record data of the given range at once, or the error if loading failed.
     *
     * @param dbIdColumnNames              the record id column names
     * @param dbLastUpdateColumnName       the last update date column name
     * @param dbLastUpdateColumnCalendar   the time zone calendar to get the last update column value
     * @param lowerDateLimit               the lower time range
     * @param upperDateLimit               the upper time range
     * @return {@link GetDataResult}
     */
    GetDataResult getRecordData(String[] dbIdColumnNames,
                                String dbLastUpdateColumnName,
                                Calendar dbLastUpdateColumnCalendar,
                                Timestamp lowerDateLimit,
                                Timestamp upperDateLimit) {
        LOGGER.info("{}: getRecordData dbIdColumnNames=..., dbLastUpdateColumnName={}, " +
                "dbLastUpdateColumnCalendar={}, lowerDateLimit={}, upperDateLimit={}", replicationJobId, dbLastUpdateColumnName,
                dbLastUpdateColumnCalendar, lowerDateLimit, upperDateLimit);
        // measure the time for the select step
        long startTimestamp = System.currentTimeMillis();
        // Any Throwable, including Errors, is returned inside GetDataResult instead of thrown. The
        // timing log in finally runs on both paths.
        try {
            // Keyed by record id. Rows arrive in ascending last-update order, so if an id appears
            // twice in the range, the later row wins. The HashMap doesn't keep that order.
            Map<String, RecordData> result = new HashMap<>();

            // set parameter
            if (dbLastUpdateColumnCalendar != null) {
                // The same calendar is used here and when reading the column below, so bounds and
                // values use one time zone. Without it, JDBC uses the JVM default zone.
                selectByRangePreparedStatement.setTimestamp(1, lowerDateLimit, dbLastUpdateColumnCalendar);
                selectByRangePreparedStatement.setTimestamp(2, upperDateLimit, dbLastUpdateColumnCalendar);
            } else {
                selectByRangePreparedStatement.setTimestamp(1, lowerDateLimit);
                selectByRangePreparedStatement.setTimestamp(2, upperDateLimit);
            }
            if (vamWorkaroundActive) {
                // Index 3 exists only in the VAM form of the query.
                selectByRangePreparedStatement.setString(3, vamOrganizationId);
            }

            try (ResultSet rs = selectByRangePreparedStatement.executeQuery()) {
                while (rs.next()) {
                    // include all potential id columns
                    LinkedHashMap<String, Object> columnNamesWithValues = OpenSearchRecordID.getColumnNamesWithValues(rs, dbIdColumnNames);
                    Timestamp lastUpdateTimestamp;
                    if (dbLastUpdateColumnCalendar != null) {
                        lastUpdateTimestamp = rs.getTimestamp(dbLastUpdateColumnName, dbLastUpdateColumnCalendar);
                    } else {
                        lastUpdateTimestamp = rs.getTimestamp(dbLastUpdateColumnName);
                    }
                    RecordData recordData = new RecordData(columnNamesWithValues, lastUpdateTimestamp);
                    result.put(recordData.getRecordId(), recordData);
                }
            }
            return new GetDataResult(result);
        } catch (Throwable throwable) {
            return new GetDataResult(throwable);
        } finally {
            LOGGER.info("{}: getRecordData time: {} ms", replicationJobId, System.currentTimeMillis() - startTimestamp);
        }
    }

    /**
     * Returns a database record by id.
     *
     * @param idColumnNames the id columns to filter on
     * @param recordData    the record data to filter by
     * @return a matching record (if any)
     * @throws SQLException on SQL errors
     */
    ResultSet getDatabaseRecordByID(String[] idColumnNames, RecordData recordData) throws SQLException {
        // Values are looked up by column name, so the map must contain every name in
        // idColumnNames.
        LinkedHashMap<String, Object> idColumnNamesAndValues = recordData.getIdColumnNamesAndValues();
        for (int i = 0; i < idColumnNames.length; i++) {
            selectByIdPreparedStatement.setObject(1 + i, idColumnNamesAndValues.get(idColumnNames[i]));
        }
        // The statement is reused, and re-executing it closes the previous ResultSet under JDBC.
        // Read and close each result before the next call.
        return selectByIdPreparedStatement.executeQuery();
    }
}
