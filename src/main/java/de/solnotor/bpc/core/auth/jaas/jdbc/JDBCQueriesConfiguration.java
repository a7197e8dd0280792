package de.solnotor.bpc.core.auth.jaas.jdbc;

import java.io.IOException;
import java.io.InputStream;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Locale;
import java.util.Properties;

import javax.sql.DataSource;

/**
 * The statements of the JDBC realm by key, shipped per database product under
 * {@code jdbc-realm/<product>-queries.properties} (postgresql, mariadb) beside the schema of its tables.
 */
public class JDBCQueriesConfiguration {

    private final Properties queries;

    public JDBCQueriesConfiguration(Properties queries) {
        this.queries = queries;
    }

    /**
     * The statements for the database product of the data source.
     */
    public static JDBCQueriesConfiguration forDataSource(DataSource dataSource) throws SQLException, IOException {
        String product;
        try (Connection connection = dataSource.getConnection()) {
            product = connection.getMetaData().getDatabaseProductName().toLowerCase(Locale.ROOT);
        }
        String resource = "/jdbc-realm/" + (product.contains("postgres") ? "postgresql" : "mariadb") + "-queries.properties";
        Properties queries = new Properties();
        try (InputStream in = JDBCQueriesConfiguration.class.getResourceAsStream(resource)) {
            queries.load(in);
        }
        return new JDBCQueriesConfiguration(queries);
    }

    public String getQuery(String key) {
        String query = queries.getProperty(key);
        if (query == null) {
            throw new IllegalArgumentException("The JDBC realm has no statement '" + key + "'.");
        }
        return query;
    }
}
