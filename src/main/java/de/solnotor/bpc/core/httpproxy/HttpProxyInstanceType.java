/*
 * Declares the http_proxy kind of backend connection. Its name ties stored instances to this type,
 * and a new instance starts from the settings in a JSON file shipped with this bundle. The
 * SETTING_ strings are the names the settings are stored under, so changing one makes the readers
 * look under a different name than existing instances use.
 */
package de.solnotor.bpc.core.httpproxy;

import de.solnotor.bpc.api.ModuleConfiguration;
import de.solnotor.bpc.backendconnections.BackendConnectionsInstanceType;
import de.solnotor.bpc.module.ModuleConfigurationBuilder;

import org.osgi.framework.FrameworkUtil;

/**
 * Backend connection instance type for HTTP backends that the program proxies. The SETTING_
 * constants are the keys that {@link HttpProxyCallConfigFromBackendConnection} reads.
 */
public class HttpProxyInstanceType implements BackendConnectionsInstanceType {

    /**
     * Both getName and the instance type of the default configuration use this value, so the two
     * always agree.
     */
    public static final String NAME = "http_proxy";

    public static final String SETTING_BASE_URL = "connectionBaseUrl";

    /**
     * Seconds.
     */
    public static final String SETTING_TIMEOUT = "connectionTimeout";

    public static final String SETTING_ALLOW_UNTRUSTED_CONNECTIONS = "allowUntrustedConnections";

    /**
     * A list of header names.
     */
    public static final String SETTING_HTTP_HEADER_FILTERS = "httpHeaderFilters";

    /**
     * A map of header names to values.
     */
    public static final String SETTING_ADDITIONAL_HTTP_HEADERS = "additionalHttpHeaders";

    public static final String SETTING_INJECT_SESSION_JWT = "injectSessionJwt";

    public static final String SETTING_SEND_SESSION_ID = "sendSessionId";

    public static final String SETTING_BASIC_AUTH_ENABLED = "basicAuthEnabled";

    public static final String SETTING_BASIC_AUTH_USERNAME = "basicAuthUsername";

    public static final String SETTING_BASIC_AUTH_PASSWORD = "basicAuthPassword";

    public static final String SETTING_PROXY_SERVER = "proxyServer";

    public static final String SETTING_PROXY_SERVER_PORT = "proxyServerPort";

    @Override
    public String getName() {
        return NAME;
    }

    @Override
    public ModuleConfiguration getDefaultInstanceConfiguration(String moduleId) {
        // The instance id is null because these are defaults, not a stored instance.
        // FrameworkUtil.getBundle finds the bundle that loaded this class, so the settings file is
        // read from inside that bundle.
        return ModuleConfigurationBuilder.newInstance()
                .withModuleId(moduleId)
                .withInstanceId(null)
                .withInstanceType(NAME)
                .addSortableGroupedSettingsFromFile(FrameworkUtil.getBundle(this.getClass()),
                    "defaults/backendconnections/default_instance_settings_httpproxy.json")
                .build();
    }
}
