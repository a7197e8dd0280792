/*
 * Thin helpers that bind string parameters to a prepared statement in order and run it as a query
 * or an update.
 */
package de.solnotor.bpc.core.auth.jaas.jdbc;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Runs the statements of the JDBC realm with their parameters; the connection stays open.
 */
public final class JDBCUtils {

    private JDBCUtils() {
    }

    /**
     * One map per row, keyed by the upper-case column labels.
     */
    public static List<Map<String, String>> rawRecordSelect(Connection connection, String query, String... params) throws SQLException {
        // Resources close in reverse order, the result set before the statement.
        try (PreparedStatement statement = prepare(connection, query, params); ResultSet resultSet = statement.executeQuery()) {
            ResultSetMetaData metaData = resultSet.getMetaData();
            List<Map<String, String>> records = new ArrayList<>();
            while (resultSet.next()) {
                Map<String, String> record = new HashMap<>();
                for (int i = 1; i <= metaData.getColumnCount(); i++) {
                    // Labels are upper-cased with Locale.ROOT so keys don't depend on the
                    // database's case or the default locale, e.g. a column labelled user_name is
                    // read as USER_NAME; two labels equal after upper-casing keep the later
                    // column's value.
                    record.put(metaData.getColumnLabel(i).toUpperCase(Locale.ROOT), resultSet.getString(i));
                }
                records.add(record);
            }
            return records;
        }
    }

    /**
     * The first column of every row.
     */
    public static List<String> rawSelect(Connection connection, String query, String... params) throws SQLException {
        try (PreparedStatement statement = prepare(connection, query, params); ResultSet resultSet = statement.executeQuery()) {
            List<String> values = new ArrayList<>();
            while (resultSet.next()) {
                // Reads only the first column; values are strings even for numeric columns, and
                // SQL NULL becomes null.
                values.add(resultSet.getString(1));
            }
            return values;
        }
    }

    public static int rawUpdate(Connection connection, String query, String... params) throws SQLException {
        try (PreparedStatement statement = prepare(connection, query, params)) {
            // Returns the affected row count as reported by the driver.
            return statement.executeUpdate();
        }
    }

    private static PreparedStatement prepare(Connection connection, String query, String... params) throws SQLException {
        PreparedStatement statement = connection.prepareStatement(query);
        for (int i = 0; i < params.length; i++) {
            // JDBC parameter indexes start at 1, so params[0] binds to the first placeholder;
            // every value is bound as a string.
            statement.setString(i + 1, params[i]);
        }
        return statement;
    }
}
