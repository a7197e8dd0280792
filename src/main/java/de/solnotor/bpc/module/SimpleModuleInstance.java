/*
 * Immutable ModuleInstance that returns its parent module, id, type and configuration exactly as
 * passed to the constructor; AbstractModule creates it by default.
 */
package de.solnotor.bpc.module;

import de.solnotor.bpc.api.Module;
import de.solnotor.bpc.api.ModuleConfiguration;
import de.solnotor.bpc.api.ModuleInstance;

public class SimpleModuleInstance implements ModuleInstance {

    private final Module parentModule;
    private final String instanceId;
    private final String instanceType;
    private final ModuleConfiguration configuration;

    public SimpleModuleInstance(Module parentModule, String instanceId, String instanceType,
            ModuleConfiguration configuration) {
        this.parentModule = parentModule;
        this.instanceId = instanceId;
        this.instanceType = instanceType;
        this.configuration = configuration;
    }

    /**
     * Returns the instance id, which is also the key AbstractModule.putModuleInstance stores the
     * instance under.
     */
    @Override
    public String getModuleId() {
        return instanceId;
    }

    @Override
    public Module getParentModule() {
        return parentModule;
    }

    @Override
    public String getInstanceType() {
        return instanceType;
    }

    @Override
    public ModuleConfiguration getConfiguration() {
        return configuration;
    }
}
