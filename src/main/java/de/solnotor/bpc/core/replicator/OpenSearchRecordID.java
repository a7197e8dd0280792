/*
 * Derives a document id from the values of a row's id columns, in the order the columns are
 * configured, so the same row always gets the same id.
 */
package de.solnotor.bpc.core.replicator;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.LinkedHashMap;
import java.util.stream.Collectors;

/**
 * The document id of a database row: the values of its id columns in their configured order,
 * joined by "_". Numbers are written without trailing zeros, so every driver gives the same id.
 */
public class OpenSearchRecordID {

    private OpenSearchRecordID() {
    }

    public static String create(ResultSet rs, String[] idColumns) throws SQLException {
        return create(getColumnNamesWithValues(rs, idColumns));
    }

    public static String create(LinkedHashMap<String, Object> idColumnNamesAndValues) {
        return idColumnNamesAndValues.values().stream()
                .map(value -> value instanceof BigDecimal decimal ? decimal.stripTrailingZeros().toPlainString() : String.valueOf(value))
                .collect(Collectors.joining("_"));
    }

    public static LinkedHashMap<String, Object> getColumnNamesWithValues(ResultSet rs, String[] idColumns) throws SQLException {
        // Insertion order follows idColumns, and a column named twice keeps a single entry.
        LinkedHashMap<String, Object> columnNamesWithValues = new LinkedHashMap<>();
        for (String idColumn : idColumns) {
            // The value is looked up by column label; a name that the result set lacks makes the
            // driver throw SQLException.
            columnNamesWithValues.put(idColumn, rs.getObject(idColumn));
        }
        return columnNamesWithValues;
    }
}
