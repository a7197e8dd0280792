/*
 * The backend connections module. It asks the instance type registered under a type name for the
 * default settings of new instances, and falls back to AbstractModule's defaults for type names it
 * does not know.
 */
package de.solnotor.bpc.backendconnections;

import de.solnotor.bpc.api.ModuleConfiguration;
import de.solnotor.bpc.module.AbstractModule;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The backend connections module, id {@code backendconnection}: one instance per connection.
 */
public class BackendConnectionsModule extends AbstractModule {

    public static final String MODULE_ID = "backendconnection";

    /**
     * Keyed by getName; LinkedHashMap keeps the order the types were given in.
     */
    private final Map<String, BackendConnectionsInstanceType> instanceTypes = new LinkedHashMap<>();

    public BackendConnectionsModule(List<BackendConnectionsInstanceType> instanceTypes) {
        super(MODULE_ID);
        // When two types share a name, the later one replaces the earlier.
        instanceTypes.forEach(instanceType -> this.instanceTypes.put(instanceType.getName(), instanceType));
    }

    @Override
    public ModuleConfiguration getDefaultInstanceConfiguration(String instanceType) {
        BackendConnectionsInstanceType type = instanceTypes.get(instanceType);
        // The type gets MODULE_ID, not the type name, as its argument; an unknown name falls back
        // to the generic default.
        return type == null ? super.getDefaultInstanceConfiguration(instanceType) : type.getDefaultInstanceConfiguration(MODULE_ID);
    }
}
