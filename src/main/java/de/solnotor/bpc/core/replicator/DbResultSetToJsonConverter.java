/*
 * Converts the current row of a JDBC result set into a JSON object, choosing how to read each
 * column from its JDBC type code. Null database values become JSON nulls, except for binary
 * columns, which are omitted. The date calendars decide the time zone in which the driver reads
 * date columns. The caller positions the result set on a row before each call.
 */
package de.solnotor.bpc.core.replicator;

import de.solnotor.bpc.api.service.OpenSearchService;
import de.solnotor.bpc.core.lookupjoins.LookupJoins;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.Base64;
import java.util.Calendar;
import java.util.zip.ZipInputStream;

import org.opensearch.common.xcontent.XContentFactory;
import org.opensearch.core.xcontent.XContentBuilder;

/**
 * Turns the current row of a result set into the JSON document of the index: one field per
 * column, named by the converter; dates as ISO-8601 instants, binary columns only when files are
 * synced (base64, for the attachments pipeline; the first entry of a zip archive when unzipping).
 */
public class DbResultSetToJsonConverter {

    private final DbColumnNamesToOpenSearchFieldNamesConverter dbColumnNamesToOpenSearchFieldNamesConverter;

    /**
     * The rows are converted alike for every database product; no lookup joins and no VAM
     * processing change them here.
     */
    public DbResultSetToJsonConverter(DatabaseProduct.Identifier dbIdentifier, OpenSearchService oss, DbColumnNamesToOpenSearchFieldNamesConverter dbColumnNamesToOpenSearchFieldNamesConverter, LookupJoins lookupJoins, VamSpecificXmlTypeProcessor vamSpecificXmlTypeProcessor) {
        this.dbColumnNamesToOpenSearchFieldNamesConverter = dbColumnNamesToOpenSearchFieldNamesConverter;
    }

    public XContentBuilder resultToJsonObject(ResultSet rs, boolean syncFiles, boolean unzipSyncedFiles, Calendar dateFieldsCalendar,
            String lastUpdateColumn, Calendar lastUpdateColumnCalendar) throws SQLException, IOException {
        ResultSetMetaData metaData = rs.getMetaData();
        XContentBuilder builder = XContentFactory.jsonBuilder().startObject();
        for (int i = 1; i <= metaData.getColumnCount(); i++) {
            // The label includes aliases, so "SELECT a AS b" yields a field named after b.
            String column = metaData.getColumnLabel(i);
            String field = dbColumnNamesToOpenSearchFieldNamesConverter.convert(column);
            switch (metaData.getColumnType(i)) {
                // DATE and TIME columns are also read as timestamps, so a DATE value turns into
                // midnight of that day in the calendar's zone.
                case Types.DATE, Types.TIME, Types.TIMESTAMP, Types.TIMESTAMP_WITH_TIMEZONE, Types.TIME_WITH_TIMEZONE -> {
                    // The label is compared to the last-update column ignoring case, so that
                    // column is read in its own time zone; with a null calendar the driver's
                    // default applies.
                    Calendar calendar = column.equalsIgnoreCase(lastUpdateColumn) ? lastUpdateColumnCalendar : dateFieldsCalendar;
                    Timestamp timestamp = calendar != null ? rs.getTimestamp(i, calendar) : rs.getTimestamp(i);
                    // Instant.toString writes UTC in ISO-8601 form ending in "Z".
                    builder.field(field, timestamp == null ? null : timestamp.toInstant().toString());
                }
                case Types.TINYINT, Types.SMALLINT, Types.INTEGER, Types.BIGINT -> {
                    // getLong returns 0 for SQL NULL, so wasNull is what tells a NULL apart from a
                    // real 0.
                    long value = rs.getLong(i);
                    builder.field(field, rs.wasNull() ? null : value);
                }
                case Types.REAL, Types.FLOAT, Types.DOUBLE -> {
                    double value = rs.getDouble(i);
                    builder.field(field, rs.wasNull() ? null : value);
                }
                // getBigDecimal already returns null for SQL NULL, so no wasNull check is needed
                // here.
                case Types.DECIMAL, Types.NUMERIC -> builder.field(field, rs.getBigDecimal(i));
                case Types.BOOLEAN, Types.BIT -> {
                    boolean value = rs.getBoolean(i);
                    builder.field(field, rs.wasNull() ? null : value);
                }
                // When files are not synced, or the value is NULL, the field is left out entirely
                // rather than written as null.
                case Types.BLOB, Types.BINARY, Types.VARBINARY, Types.LONGVARBINARY -> {
                    byte[] bytes = rs.getBytes(i);
                    if (syncFiles && bytes != null) {
                        builder.field(field, Base64.getEncoder().encodeToString(unzipSyncedFiles ? unzip(bytes) : bytes));
                    }
                }
                // All other types, such as character, CLOB or XML columns, go in as their string
                // form.
                default -> builder.field(field, rs.getString(i));
            }
        }
        // Closes the object; the builder's output is only complete after this call.
        return builder.endObject();
    }

    /**
     * The first entry of a zip archive; other content as it is.
     */
    private static byte[] unzip(byte[] bytes) throws IOException {
        try (ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(bytes))) {
            // getNextEntry gives null when no entry header is found, and then the bytes are
            // returned unchanged. Otherwise only the first entry is read, and any further entries
            // are dropped.
            return zip.getNextEntry() == null ? bytes : zip.readAllBytes();
        }
    }
}
