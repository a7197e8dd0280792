/*
 * Names the identity_provider backend connection instance type and supplies its default instance
 * settings, read from a JSON file bundled with this class.
 */
package de.solnotor.bpc.core.auth;

import de.solnotor.bpc.api.ModuleConfiguration;
import de.solnotor.bpc.backendconnections.BackendConnectionsInstanceType;
import de.solnotor.bpc.module.ModuleConfigurationBuilder;

import org.osgi.framework.FrameworkUtil;

/**
 * Backend connection instance type of the identity provider; the core module builds the current
 * identity provider from the instance's settings.
 */
public class IdentityProviderInstanceType implements BackendConnectionsInstanceType {

    public static final String NAME = "identity_provider";

    @Override
    public String getName() {
        return NAME;
    }

    @Override
    public ModuleConfiguration getDefaultInstanceConfiguration(String moduleId) {
        // The instance id stays null because this is a template for any new instance; the file is
        // looked up in the bundle that loaded this class, so it must ship in that bundle.
        return ModuleConfigurationBuilder.newInstance()
                .withModuleId(moduleId)
                .withInstanceId(null)
                .withInstanceType(NAME)
                .addSortableGroupedSettingsFromFile(FrameworkUtil.getBundle(this.getClass()),
                    "defaults/backendconnections/default_instance_settings_identityprovider.json")
                .build();
    }
}
