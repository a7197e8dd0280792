/*
 * Reads each proxy setting of one backend connection instance straight from its
 * ModuleConfiguration, using the SETTING_ constants of HttpProxyInstanceType as keys. Nothing is
 * cached: every getter asks the configuration again, so a changed setting shows up on the next
 * call. Only the id and the configuration object are taken at construction.
 */
package de.solnotor.bpc.core.httpproxy;

import static de.solnotor.bpc.core.httpproxy.HttpProxyInstanceType.*;

import de.solnotor.bpc.api.ModuleConfiguration;
import de.solnotor.bpc.api.ModuleInstance;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The proxy configuration held in the settings of a backend connection (or flow) instance.
 */
public class HttpProxyCallConfigFromBackendConnection implements HttpProxyCallConfig {

    /**
     * Filled from getModuleId of the instance and returned as it is by getModuleInstanceId.
     */
    private final String moduleInstanceId;
    private final ModuleConfiguration configuration;

    public HttpProxyCallConfigFromBackendConnection(ModuleInstance moduleInstance) {
        this.moduleInstanceId = moduleInstance.getModuleId();
        this.configuration = moduleInstance.getConfiguration();
    }

    @Override
    public String getBaseUrl() {
        return configuration.getSettingValue(SETTING_BASE_URL).asString();
    }

    @Override
    public String getModuleInstanceId() {
        return moduleInstanceId;
    }

    @Override
    public List<?> getHttpHeaderFilters() {
        // The list is passed on as the setting gives it, with its elements unconverted; the
        // List<?> type leaves their type to the caller.
        return configuration.getSettingValue(SETTING_HTTP_HEADER_FILTERS).asList();
    }

    @Override
    public Map<String, String> getAdditionalHttpHeaders() {
        // A LinkedHashMap keeps the configured order of the headers. Names go through
        // String.valueOf and a null value becomes an empty string, so {1: null} becomes {"1": ""}.
        // When the setting holds no map, an empty map is returned, never null.
        Map<String, String> headers = new LinkedHashMap<>();
        Map<?, ?> configured = configuration.getSettingValue(SETTING_ADDITIONAL_HTTP_HEADERS).asMap();
        if (configured != null) {
            configured.forEach((name, value) -> headers.put(String.valueOf(name), value == null ? "" : String.valueOf(value)));
        }
        return headers;
    }

    @Override
    public boolean isBasicAuthEnabled() {
        return configuration.getSettingValue(SETTING_BASIC_AUTH_ENABLED).asBoolean();
    }

    @Override
    public String getBasicAuthUsername() {
        return configuration.getSettingValue(SETTING_BASIC_AUTH_USERNAME).asString();
    }

    @Override
    public String getBasicAuthPassword() {
        return configuration.getSettingValue(SETTING_BASIC_AUTH_PASSWORD).asString();
    }

    @Override
    public long getTimeout() {
        return configuration.getSettingValue(SETTING_TIMEOUT).asInt(0);
    }

    @Override
    public String getProxyServer() {
        return configuration.getSettingValue(SETTING_PROXY_SERVER).asString();
    }

    @Override
    public Integer getProxyServerPort() {
        return configuration.getSettingValue(SETTING_PROXY_SERVER_PORT).asInt(0);
    }

    @Override
    public boolean isAllowUntrustedConnectionsEnabled() {
        return configuration.getSettingValue(SETTING_ALLOW_UNTRUSTED_CONNECTIONS).asBoolean();
    }

    @Override
    public boolean isInjectSessionJwtEnabled() {
        return configuration.getSettingValue(SETTING_INJECT_SESSION_JWT).asBoolean();
    }

    @Override
    public boolean isSendSessionIdEnabled() {
        return configuration.getSettingValue(SETTING_SEND_SESSION_ID).asBoolean();
    }
}
