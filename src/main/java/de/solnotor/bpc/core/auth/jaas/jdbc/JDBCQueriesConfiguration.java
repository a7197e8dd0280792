/*
 * Keeps the SQL statements of the JDBC realm in a Properties object, loaded from a classpath
 * resource, and hands them out by key.
 */
package de.solnotor.bpc.core.auth.jaas.jdbc;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * The statements of the JDBC realm by key, shipped for PostgreSQL and MariaDB alike in
 * {@code jdbc-realm/queries.properties} beside the schema of its tables.
 */
public class JDBCQueriesConfiguration {

    private final Properties queries;

    public JDBCQueriesConfiguration(Properties queries) {
        this.queries = queries;
    }

    /**
     * The shipped statements.
     */
    public static JDBCQueriesConfiguration load() throws IOException {
        Properties queries = new Properties();
        // The resource is read through this class's class loader, and the stream is closed once
        // loading ends.
        try (InputStream in = JDBCQueriesConfiguration.class.getResourceAsStream("/jdbc-realm/queries.properties")) {
            queries.load(in);
        }
        return new JDBCQueriesConfiguration(queries);
    }

    public String getQuery(String key) {
        String query = queries.getProperty(key);
        // An unknown key throws instead of returning null, so a misspelt key shows up at the first
        // query that uses it.
        if (query == null) {
            throw new IllegalArgumentException("The JDBC realm has no statement '" + key + "'.");
        }
        return query;
    }
}
