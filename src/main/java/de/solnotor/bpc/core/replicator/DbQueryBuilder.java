/*
 * Assembles a single SQL string by textual replacement of placeholder keys in a template,
 * optionally prefixed by a common table expression. Callers chain withCommonTableExpressionQuery,
 * withQuery and withPlaceHolders in any order and then call build, which can be called repeatedly
 * because it does not change the builder. Replacement runs over the whole text in order of key
 * length.
 */
package de.solnotor.bpc.core.replicator;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

/**
 * Builds one SQL statement from a template. A placeholder key is replaced by its value; a key
 * {@code T[sep]} with a collection or an array repeats T per item (the item itself when T is one
 * name, else T with {@code $COLUMN} standing for it) joined by sep, {@code []} joining with ", ". Names are not quoted.
 */
public class DbQueryBuilder {

    private final DatabaseProduct.Identifier dbIdentifier;
    /**
     * The empty defaults make build return the bare query when no expression or placeholders are
     * given.
     */
    private String commonTableExpression = "";
    private String query = "";
    private Map<String, Object> placeHolders = Map.of();

    public DbQueryBuilder(DatabaseProduct.Identifier dbIdentifier) {
        this.dbIdentifier = dbIdentifier;
    }

    public DbQueryBuilder(Connection connection) throws SQLException {
        this(DatabaseProduct.getIdentifier(connection));
    }

    /**
     * A non-blank query is put in front as {@code WITH <table> AS (<query>)}, so the table names it.
     */
    public DbQueryBuilder withCommonTableExpressionQuery(String table, String commonTableExpressionQuery) {
        // The expression is named after the table, so a query that reads "$TABLE" reads the
        // expression's rows without further changes.
        this.commonTableExpression = commonTableExpressionQuery == null || commonTableExpressionQuery.isBlank()
                ? "" : "WITH " + table + " AS (" + commonTableExpressionQuery + ") ";
        return this;
    }

    public DbQueryBuilder withQuery(String query) {
        this.query = query;
        return this;
    }

    public DbQueryBuilder withPlaceHolders(Map<String, Object> placeHolders) {
        this.placeHolders = placeHolders;
        return this;
    }

    public String build() {
        String result = query;
        // The longest keys first, so that no key replaces a part of another.
        List<String> keys = new ArrayList<>(placeHolders.keySet());
        // For example, with "$COLUMNS" and "$COLUMN" as keys, "$COLUMNS" is replaced first; in the
        // other order "$COLUMN" would consume its prefix and leave a stray "S".
        keys.sort(Comparator.comparingInt(String::length).reversed());
        for (String key : keys) {
            // String.replace replaces every occurrence, and later keys are also applied to text
            // that earlier values inserted.
            result = result.replace(key, valueOf(key, placeHolders.get(key)));
        }
        return commonTableExpression + result;
    }

    private static String valueOf(String key, Object value) {
        int open = key.lastIndexOf('[');
        // Keys without a trailing bracket part, and values that are neither collections nor object
        // arrays, are inserted by String.valueOf, so a null value becomes "null".
        if (!key.endsWith("]") || open < 0 || !(value instanceof Collection || value instanceof Object[])) {
            return String.valueOf(value);
        }
        String itemTemplate = key.substring(0, open);
        // For example, the key "$ID[]" joins with ", ", and "$COLUMN = ?[ AND ]" joins with " AND
        // ".
        String separator = open == key.length() - 2 ? ", " : key.substring(open + 1, key.length() - 1);
        Collection<?> items = value instanceof Object[] array ? Arrays.asList(array) : (Collection<?>) value;
        return items.stream()
                .map(item -> itemTemplate.matches("\\$\\w+") ? String.valueOf(item) : itemTemplate.replace("$COLUMN", String.valueOf(item)))
                .collect(Collectors.joining(separator));
    }

    @Override
    public String toString() {
        // Calls build, so the text shows the query as it would run, with its prefix.
        return "DbQueryBuilder{dbIdentifier=" + dbIdentifier + ", query=" + build() + "}";
    }
}
