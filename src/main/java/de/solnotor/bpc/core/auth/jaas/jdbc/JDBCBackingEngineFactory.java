/*
 * Creates JDBC backing engines both for Karaf's JAAS infrastructure and for JDBCLoginModule, which
 * calls createBackingEngine directly on every login. The bundle context travels inside the options
 * map under BundleContext's class name, where JDBCRealm puts it, and the data source name under
 * the datasource key.
 */
package de.solnotor.bpc.core.auth.jaas.jdbc;

import de.solnotor.bpc.api.db.DatabaseManager;

import java.util.Map;

import javax.sql.DataSource;

import org.apache.karaf.jaas.modules.BackingEngine;
import org.apache.karaf.jaas.modules.BackingEngineFactory;
import org.apache.karaf.jaas.modules.encryption.EncryptionSupport;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;

/**
 * Builds the {@link JDBCBackingEngine} of the realm "jdbc" from the options of its login module:
 * the data source {@value #DATA_SOURCE} of the {@link DatabaseManager}, and the encryption options.
 */
public class JDBCBackingEngineFactory implements BackingEngineFactory {

    public static final String DATA_SOURCE = "datasource";

    @Override
    public String getModuleClass() {
        return JDBCLoginModule.class.getName();
    }

    @Override
    public BackingEngine build(Map<String, ?> options) {
        return createBackingEngine(options);
    }

    static JDBCBackingEngine createBackingEngine(Map<String, ?> options) {
        BundleContext bundleContext = (BundleContext) options.get(BundleContext.class.getName());
        ServiceReference<DatabaseManager> reference = bundleContext.getServiceReference(DatabaseManager.class);
        // Without a registered DatabaseManager service no engine can be built; this is thrown
        // outside the try, so it is not wrapped again.
        if (reference == null) {
            throw new IllegalStateException("No DatabaseManager for the JDBC realm.");
        }
        try {
            DataSource dataSource = bundleContext.getService(reference).getDataSource((String) options.get(DATA_SOURCE));
            return new JDBCBackingEngine(dataSource, new EncryptionSupport(options), JDBCQueriesConfiguration.load());
        } catch (Exception ex) {
            throw new IllegalStateException("The JDBC realm's data source '" + options.get(DATA_SOURCE) + "' can't be used.", ex);
        } finally {
            // The service is released on both paths, since only the data source is needed after
            // this point.
            bundleContext.ungetService(reference);
        }
    }
}
