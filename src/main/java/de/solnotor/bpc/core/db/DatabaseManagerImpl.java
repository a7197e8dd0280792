/*
 * Maps data source names to pooled DBCP data sources and looks up each name's ConfigAdmin
 * configuration on every request. A pool whose properties still equal the configuration's is
 * reused; otherwise it is closed and rebuilt, and a vanished configuration closes and drops its
 * pool. Synchronizing getDataSource and shutdownService guards the plain HashMap cache.
 */
package de.solnotor.bpc.core.db;

import de.solnotor.bpc.api.BpcService;
import de.solnotor.bpc.api.BpcServicesTracker;
import de.solnotor.bpc.api.db.DatabaseManager;
import de.solnotor.bpc.api.db.exception.DataSourceNotFoundException;
import de.solnotor.bpc.api.exception.ServiceNotFoundException;

import java.io.IOException;
import java.sql.SQLException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import javax.sql.DataSource;

import org.apache.commons.dbcp2.BasicDataSource;
import org.apache.commons.dbcp2.BasicDataSourceFactory;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.osgi.framework.BundleContext;
import org.osgi.framework.InvalidSyntaxException;
import org.osgi.service.cm.Configuration;
import org.osgi.service.cm.ConfigurationAdmin;

/**
 * Pools the data sources that ConfigAdmin configures: each configuration (usually of the factory
 * PID {@code org.ops4j.datasource}) names its data source in {@code dataSourceName} and holds
 * {@code url}, {@code user}, {@code password}, optionally {@code osgi.jdbc.driver.class}, and
 * the pool's settings prefixed {@code pool.} (e.g. {@code pool.maxTotal}). A pool is built on first
 * use and built anew when its configuration changed.
 */
public class DatabaseManagerImpl implements DatabaseManager, BpcService {

    private static final Logger LOGGER = LogManager.getLogger(DatabaseManagerImpl.class);

    public static final String DATA_SOURCE_NAME = "dataSourceName";
    private static final String POOL_PREFIX = "pool.";

    /**
     * Keeps the properties a pool was built from, so later calls can tell whether the
     * configuration changed.
     */
    private record PooledDataSource(Map<String, Object> properties, BasicDataSource dataSource) {
    }

    private final BundleContext bundleContext;
    private final BpcServicesTracker<ConfigurationAdmin> configurationAdminTracker;
    private final Map<String, PooledDataSource> dataSources = new HashMap<>();

    public DatabaseManagerImpl(BundleContext bundleContext) {
        this.bundleContext = bundleContext;
        this.configurationAdminTracker = new BpcServicesTracker<>(bundleContext, ConfigurationAdmin.class);
    }

    @Override
    public BundleContext getBundleContext() {
        return bundleContext;
    }

    @Override
    public synchronized DataSource getDataSource(String name) throws DataSourceNotFoundException {
        try {
            Configuration configuration = getDataSourceConfiguration(name);
            if (configuration == null) {
                close(dataSources.remove(name));
                throw new DataSourceNotFoundException(name, null);
            }
            Map<String, Object> properties = new HashMap<>();
            // Copied into a HashMap so the comparison with the cached properties is by content.
            for (String key : Collections.list(configuration.getProperties().keys())) {
                properties.put(key, configuration.getProperties().get(key));
            }
            PooledDataSource pooled = dataSources.get(name);
            // Any changed, added or removed key, a new password included, rebuilds the pool.
            if (pooled != null && pooled.properties().equals(properties)) {
                return pooled.dataSource();
            }
            // The old pool is closed first; if building throws, the name stays without a pool and
            // the next call tries again.
            close(dataSources.remove(name));
            pooled = new PooledDataSource(properties, createDataSource(properties));
            dataSources.put(name, pooled);
            LOGGER.info("Data source '{}' pooled for {}", name, properties.get("url"));
            return pooled.dataSource();
        } catch (DataSourceNotFoundException ex) {
            throw ex;
        } catch (Exception ex) {
            throw new DataSourceNotFoundException(name, ex);
        }
    }

    @Override
    public Configuration getDataSourceConfiguration(String name) throws IOException {
        try {
            // Prefixes backslash, '*', '(' and ')' with a backslash for the LDAP filter, e.g.
            // "a*b" becomes "a\*b", so the name is matched literally.
            String escapedName = name.replaceAll("([\\\\*()])", "\\\\$1");
            Configuration[] configurations = configurationAdminTracker.getService()
                    .listConfigurations("(" + DATA_SOURCE_NAME + "=" + escapedName + ")");
            // listConfigurations returns null when nothing matches; with several matches the first
            // is used.
            return configurations == null ? null : configurations[0];
        } catch (InvalidSyntaxException | ServiceNotFoundException ex) {
            throw new IOException(ex);
        }
    }

    @Override
    public synchronized void shutdownService() {
        // A failing close is only logged, so the remaining pools are still closed before the
        // trackers stop.
        dataSources.values().forEach(DatabaseManagerImpl::close);
        dataSources.clear();
        BpcServicesTracker.stopAll(this);
    }

    private static BasicDataSource createDataSource(Map<String, Object> properties) throws Exception {
        Properties poolProperties = new Properties();
        properties.forEach((key, value) -> {
            if (key.startsWith(POOL_PREFIX)) {
                // Strips the prefix, so "pool.maxTotal" reaches the factory as "maxTotal", with
                // its value as a string.
                poolProperties.setProperty(key.substring(POOL_PREFIX.length()), String.valueOf(value));
            }
        });
        BasicDataSource dataSource = BasicDataSourceFactory.createDataSource(poolProperties);
        // Set after the factory, so these keys come from url, user and password, not from
        // pool-prefixed entries. A non-string value throws ClassCastException, which getDataSource
        // wraps.
        dataSource.setUrl((String) properties.get("url"));
        dataSource.setUsername((String) properties.get("user"));
        dataSource.setPassword((String) properties.get("password"));
        // The driver class is set only when it is given as a string.
        if (properties.get("osgi.jdbc.driver.class") instanceof String driverClass) {
            dataSource.setDriverClassName(driverClass);
        }
        return dataSource;
    }

    private static void close(PooledDataSource pooled) {
        // Accepts null so callers can pass the result of remove directly.
        if (pooled == null) {
            return;
        }
        try {
            pooled.dataSource().close();
        } catch (SQLException ex) {
            LOGGER.warn("Failed to close a data source pool.", ex);
        }
    }
}
