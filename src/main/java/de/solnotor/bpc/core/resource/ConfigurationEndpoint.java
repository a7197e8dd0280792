/*
 * Static helper that resolves the display name of a module instance from its settings.
 */
package de.solnotor.bpc.core.resource;

import de.solnotor.bpc.api.ModuleConfiguration;
import de.solnotor.bpc.core.opensearch.ModuleConfigurationImpl;

/**
 * The configuration resources; here only the name of a module instance.
 */
public class ConfigurationEndpoint {

    private ConfigurationEndpoint() {
    }

    /**
     * The setting {@code moduleInstanceName}, else the instance id.
     */
    public static String getModuleInstanceName(ModuleConfiguration configuration) {
        // The instance id fallback applies only to a ModuleConfigurationImpl. Any other
        // configuration without the setting falls back to null.
        return configuration.getSettingValue("moduleInstanceName")
                .asString(configuration instanceof ModuleConfigurationImpl stored ? stored.getInstanceId() : null);
    }
}
