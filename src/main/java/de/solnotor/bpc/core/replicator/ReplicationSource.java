/*
 * Reads a job's source settings once, in the constructor, and exposes them as fixed values. Id
 * columns are normalized from several setting forms into one trimmed array. The time zone ids are
 * turned into calendars on each request, and a missing zone yields null, which tells JDBC readers
 * to use the driver default.
 */
package de.solnotor.bpc.core.replicator;

import de.solnotor.bpc.api.ModuleConfiguration;

import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

/**
 * Where a replication job reads: a table or view (or a common table expression named like a
 * table) of a data source, its id columns and its last-update column.
 */
public class ReplicationSource {

    public static final String DATA_SOURCE_NAME_FIELD = "replicationDataSourceName";
    public static final String TABLE_FIELD = "replicationTable";
    public static final String COMMON_TABLE_EXPRESSION_QUERY_FIELD = "replicationCommonTableExpressionQuery";
    /**
     * A list of column names, or one text with the names separated by commas.
     */
    public static final String ID_COLUMNS_FIELD = "replicationIdColumns";
    public static final String LAST_UPDATE_COLUMN_FIELD = "replicationLastUpdateColumn";
    public static final String LAST_UPDATE_COLUMN_TIME_ZONE_FIELD = "replicationLastUpdateColumnTimeZone";
    public static final String DATE_FIELD_COLUMNS_TIME_ZONE_FIELD = "replicationDateFieldColumnsTimeZone";
    public static final String QUERY_TIMEOUT_IN_SECONDS_FIELD = "replicationQueryTimeoutInSeconds";
    /**
     * Negative means no query timeout is set; DbLowerLimitTimestampEvaluator only applies values
     * of 0 or more.
     */
    public static final int DEFAULT_QUERY_TIMEOUT_IN_SECONDS = -1;

    private final String dataSourceName;
    private final String table;
    private final String commonTableExpressionQuery;
    private final String[] idColumns;
    private final String lastUpdateColumn;
    private final String lastUpdateColumnTimeZoneId;
    private final String dateFieldColumnsTimeZoneId;
    private final int queryTimeoutInSeconds;

    public ReplicationSource(ModuleConfiguration jobConfig) {
        // Null when the setting is absent; the same holds for table and lastUpdateColumn.
        dataSourceName = jobConfig.getSettingValue(DATA_SOURCE_NAME_FIELD).asString(null);
        table = jobConfig.getSettingValue(TABLE_FIELD).asString(null);
        // Defaults to "", which DbQueryBuilder treats as no common table expression.
        commonTableExpressionQuery = jobConfig.getSettingValue(COMMON_TABLE_EXPRESSION_QUERY_FIELD).asString("");
        List<Object> ids = jobConfig.getSettingValue(ID_COLUMNS_FIELD).asList();
        // For example, ["id, version", "tenant"] gives id, version and tenant; empty pieces such
        // as those in "id,,x" are dropped.
        idColumns = ids.stream().flatMap(id -> Arrays.stream(String.valueOf(id).split(",")))
                .map(String::trim).filter(id -> !id.isEmpty()).toArray(String[]::new);
        lastUpdateColumn = jobConfig.getSettingValue(LAST_UPDATE_COLUMN_FIELD).asString(null);
        // Defaults to "", so the matching calendar getter returns null.
        lastUpdateColumnTimeZoneId = jobConfig.getSettingValue(LAST_UPDATE_COLUMN_TIME_ZONE_FIELD).asString("");
        dateFieldColumnsTimeZoneId = jobConfig.getSettingValue(DATE_FIELD_COLUMNS_TIME_ZONE_FIELD).asString("");
        queryTimeoutInSeconds = jobConfig.getSettingValue(QUERY_TIMEOUT_IN_SECONDS_FIELD).asInt(DEFAULT_QUERY_TIMEOUT_IN_SECONDS);
    }

    public String getDataSourceName() {
        return dataSourceName;
    }

    public String getTable() {
        return table;
    }

    public String getCommonTableExpressionQuery() {
        return commonTableExpressionQuery;
    }

    public String[] getIdColumns() {
        // Returns the array itself, so a caller that changes it changes this source.
        return idColumns;
    }

    public String getLastUpdateColumn() {
        return lastUpdateColumn;
    }

    public String getLastUpdateColumnTimeZoneId() {
        return lastUpdateColumnTimeZoneId;
    }

    /**
     * Null when no time zone is set, so the driver's default applies.
     */
    public Calendar getLastUpdateColumnTimeZoneCalendar() {
        return calendarOf(lastUpdateColumnTimeZoneId);
    }

    /**
     * Null on the same rule as the last-update calendar.
     */
    public Calendar getDateFieldColumnsTimeZoneCalendar() {
        return calendarOf(dateFieldColumnsTimeZoneId);
    }

    public int getQueryTimeoutInSeconds() {
        return queryTimeoutInSeconds;
    }

    private static Calendar calendarOf(String timeZoneId) {
        // A new Calendar is made on each call, so callers do not share one; an id Java does not
        // recognize gives GMT, per TimeZone.getTimeZone.
        return timeZoneId == null || timeZoneId.isBlank() ? null : Calendar.getInstance(TimeZone.getTimeZone(timeZoneId));
    }

    @Override
    public String toString() {
        return "ReplicationSource{dataSourceName=" + dataSourceName + ", table=" + table
                + ", commonTableExpressionQuery=" + commonTableExpressionQuery + ", idColumns=" + Arrays.toString(idColumns)
                + ", lastUpdateColumn=" + lastUpdateColumn + ", lastUpdateColumnTimeZoneId=" + lastUpdateColumnTimeZoneId
                + ", queryTimeoutInSeconds=" + queryTimeoutInSeconds + "}";
    }
}
