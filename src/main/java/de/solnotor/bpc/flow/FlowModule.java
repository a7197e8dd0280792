/*
 * Registers the module with id flow. Each instance gets the http_proxy backend-connection
 * defaults, read from a JSON file inside this bundle, and is created as a FlowModuleInstance.
 */
package de.solnotor.bpc.flow;

import de.solnotor.bpc.api.ModuleConfiguration;
import de.solnotor.bpc.api.ModuleInstance;
import de.solnotor.bpc.module.AbstractModule;
import de.solnotor.bpc.module.ModuleConfigurationBuilder;

import org.osgi.framework.FrameworkUtil;

/**
 * The flow module, id {@code flow}: one instance per flow server, with the settings of an http_proxy
 * backend connection.
 */
public class FlowModule extends AbstractModule {

    public static final String MODULE_ID = "flow";

    public FlowModule() {
        super(MODULE_ID);
    }

    @Override
    public ModuleConfiguration getDefaultInstanceConfiguration(String instanceType) {
        // The file is looked up in the bundle of this class; a missing file throws
        // IllegalArgumentException from the builder.
        return ModuleConfigurationBuilder.newInstance()
                .withModuleId(MODULE_ID)
                .withInstanceType(instanceType)
                .addSortableGroupedSettingsFromFile(FrameworkUtil.getBundle(getClass()),
                    "defaults/backendconnections/default_instance_settings_httpproxy.json")
                .build();
    }

    @Override
    public ModuleInstance createModuleInstance(String instanceId, String instanceType, ModuleConfiguration configuration) {
        // Returns the flow-specific type, which HttpProxyCallConfigFromFlowInstance requires as
        // its argument.
        return new FlowModuleInstance(this, instanceId, instanceType, configuration);
    }
}
