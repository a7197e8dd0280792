/*
 * Typed instance of the flow module; it adds nothing to SimpleModuleInstance, but lets code ask
 * for a flow instance in particular.
 */
package de.solnotor.bpc.flow;

import de.solnotor.bpc.api.ModuleConfiguration;
import de.solnotor.bpc.module.SimpleModuleInstance;

/**
 * An instance of the flow module: one flow server.
 */
public class FlowModuleInstance extends SimpleModuleInstance {

    public FlowModuleInstance(FlowModule parentModule, String instanceId, String instanceType, ModuleConfiguration configuration) {
        super(parentModule, instanceId, instanceType, configuration);
    }
}
