/*
 * Builds and runs one MIN query over the last-update column of the table, or of the common table
 * expression named like it, for rows newer than startFrom. It then turns the result into a lower
 * bound one microsecond earlier.
 */
package de.solnotor.bpc.core.replicator;

import de.solnotor.bpc.util.MapUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Calendar;

/**
 * Finds where the rows after a point in time begin.
 */
public class DbLowerLimitTimestampEvaluator {

    private DbLowerLimitTimestampEvaluator() {
    }

    /**
     * One microsecond before the oldest last-update value after startFrom, so that a window
     * "greater than" it holds that row; null when there is no such row.
     */
    public static Timestamp getLowerLimitTimestamp(Connection connection, int queryTimeoutInSeconds, String commonTableExpressionQuery,
            String table, String lastUpdateColumn, Calendar lastUpdateColumnCalendar, Timestamp startFrom) throws SQLException {
        // "$LASTUPDATE_COLUMN" is longer than "$TABLE", so the builder replaces it first; with a
        // non-blank expression the query is prefixed by WITH so that $TABLE names it.
        String query = new DbQueryBuilder(connection)
                .withCommonTableExpressionQuery(table, commonTableExpressionQuery)
                .withQuery("SELECT MIN($LASTUPDATE_COLUMN) FROM $TABLE WHERE $LASTUPDATE_COLUMN > ?")
                .withPlaceHolders(MapUtil.mapOf("$TABLE", table, "$LASTUPDATE_COLUMN", lastUpdateColumn))
                .build();
        try (PreparedStatement preparedStatement = connection.prepareStatement(query)) {
            // A negative value, such as the default -1, leaves the driver's timeout unchanged; 0
            // is passed on as it is.
            if (queryTimeoutInSeconds >= 0) {
                preparedStatement.setQueryTimeout(queryTimeoutInSeconds);
            }
            // The calendar sets the time zone in which the driver reads the column's value; it
            // must be the same one used when reading the result below, or the bound shifts by the
            // zone offset.
            if (lastUpdateColumnCalendar != null) {
                preparedStatement.setTimestamp(1, startFrom, lastUpdateColumnCalendar);
            } else {
                preparedStatement.setTimestamp(1, startFrom);
            }
            try (ResultSet rs = preparedStatement.executeQuery()) {
                // MIN over no matching rows still returns one row holding NULL, so getTimestamp
                // gives null; null also results when there is no row at all.
                Timestamp oldest = !rs.next() ? null
                        : lastUpdateColumnCalendar != null ? rs.getTimestamp(1, lastUpdateColumnCalendar) : rs.getTimestamp(1);
                // For example, an oldest value ending in .000500 seconds gives .000499, so "column
                // > bound" still includes that row.
                return oldest == null ? null : Timestamp.from(oldest.toInstant().minusNanos(1000));
            }
        }
    }
}
