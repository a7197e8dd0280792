/*
 * Registers the jdbc JAAS realm with Karaf: each call to getEntries builds a fresh entry whose
 * options carry the bundle context, the proxy target and the current data source name.
 * ProxyLoginModule then loads JDBCLoginModule from this bundle, which in turn hands the same
 * options to JDBCBackingEngineFactory.
 */
package de.solnotor.bpc.core.auth.jaas.jdbc;

import de.solnotor.bpc.api.ModuleManager;
import de.solnotor.bpc.core.CoreModule;
import de.solnotor.bpc.core.auth.IdentityProviderConfiguration;

import java.util.HashMap;
import java.util.Map;

import javax.security.auth.login.AppConfigurationEntry;

import org.apache.karaf.jaas.boot.ProxyLoginModule;
import org.apache.karaf.jaas.config.JaasRealm;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;

/**
 * The JAAS realm "jdbc": {@link JDBCLoginModule} over the data source that the current identity
 * provider connection names in {@code identityProvider_jdbc_dataSource}.
 */
public class JDBCRealm implements JaasRealm {

    public static final String NAME = "jdbc";

    private final BundleContext bundleContext;
    private final Map<String, Object> jaasOptions;

    /**
     * @param jaasOptions the options of PID {@code org.apache.karaf.jaas} (encryption)
     */
    public JDBCRealm(BundleContext bundleContext, Map<String, Object> jaasOptions) {
        this.bundleContext = bundleContext;
        this.jaasOptions = jaasOptions;
    }

    @Override
    public String getName() {
        return NAME;
    }

    @Override
    public int getRank() {
        return 0;
    }

    @Override
    public AppConfigurationEntry[] getEntries() {
        // Copied per call so the shared jaasOptions map is never modified, and each login sees the
        // data source configured at that moment.
        Map<String, Object> options = new HashMap<>(jaasOptions);
        options.put(BundleContext.class.getName(), bundleContext);
        // ProxyLoginModule reads the module class and the bundle id from these keys to load the
        // login module through this bundle.
        options.put(ProxyLoginModule.PROPERTY_MODULE, JDBCLoginModule.class.getName());
        options.put(ProxyLoginModule.PROPERTY_BUNDLE, Long.toString(bundleContext.getBundle().getBundleId()));
        options.put(JDBCBackingEngineFactory.DATA_SOURCE, currentDataSource());
        return new AppConfigurationEntry[] {new AppConfigurationEntry(ProxyLoginModule.class.getName(),
                AppConfigurationEntry.LoginModuleControlFlag.REQUIRED, options)};
    }

    private String currentDataSource() {
        ServiceReference<ModuleManager> reference = bundleContext.getServiceReference(ModuleManager.class);
        try {
            IdentityProviderConfiguration configuration = ((CoreModule) bundleContext.getService(reference)
                    .getModuleById(CoreModule.MODULE_ID)).getCurrentIdentityProviderConfiguration();
            // Without a current configuration the name is empty; a configuration without a data
            // source gives the text "null" through String.valueOf.
            return configuration == null ? "" : String.valueOf(configuration.getJdbcDataSource());
        } catch (Exception ex) {
            return "";
        } finally {
            bundleContext.ungetService(reference);
        }
    }
}
