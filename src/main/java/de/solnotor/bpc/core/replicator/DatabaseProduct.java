/*
 * Classifies the database behind a connection from the product name that the driver metadata
 * reports.
 */
package de.solnotor.bpc.core.replicator;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Locale;

/**
 * The database product behind a connection, for the parts of the replication that depend on it.
 */
public class DatabaseProduct {

    public enum Identifier {
        POSTGRESQL, MARIADB, OTHER
    }

    private DatabaseProduct() {
    }

    public static Identifier getIdentifier(Connection connection) throws SQLException {
        // Locale.ROOT keeps the lower-casing independent of the default locale.
        String productName = connection.getMetaData().getDatabaseProductName().toLowerCase(Locale.ROOT);
        if (productName.contains("postgres")) {
            return Identifier.POSTGRESQL;
        } else if (productName.contains("mariadb")) {
            return Identifier.MARIADB;
        }
        // Any other product name, or one containing neither substring, falls through to OTHER.
        return Identifier.OTHER;
    }
}
