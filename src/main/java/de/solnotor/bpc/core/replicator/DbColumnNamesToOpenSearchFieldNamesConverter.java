/*
 * Maps a database column name to the name of its index field.
 */
package de.solnotor.bpc.core.replicator;

import java.util.Locale;

/**
 * The field name of a column in the index: the column name in lower case, as databases differ
 * in the case they report unquoted names in.
 */
public class DbColumnNamesToOpenSearchFieldNamesConverter {

    public String convert(String dbColumnName) {
        // With the root locale, "ORDER_ID" becomes "order_id" whatever the default locale is.
        return dbColumnName.toLowerCase(Locale.ROOT);
    }
}
