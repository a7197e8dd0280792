package de.solnotor.bpc.api.db;

import de.solnotor.bpc.api.db.exception.DataSourceNotFoundException;

import java.io.IOException;

import javax.sql.DataSource;

import org.osgi.service.cm.Configuration;

/**
 * The program's data sources, each configured in ConfigAdmin under its {@code dataSourceName}.
 */
public interface DatabaseManager {

    /**
     * The pooled data source of that name.
     */
    DataSource getDataSource(String name) throws DataSourceNotFoundException;

    /**
     * The ConfigAdmin configuration of the data source, or null when there is none.
     */
    Configuration getDataSourceConfiguration(String name) throws IOException;
}
