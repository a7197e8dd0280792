/*
 * Static helpers that fetch the backend connections module from a ModuleManager and read the
 * configuration of one instance by id, or of all instances of one type. Both go through getModule,
 * so both fail with ModuleNotFoundException when that module is not loaded.
 */
package de.solnotor.bpc.backendconnections;

import de.solnotor.bpc.api.ModuleConfiguration;
import de.solnotor.bpc.api.ModuleInstance;
import de.solnotor.bpc.api.ModuleManager;
import de.solnotor.bpc.api.exception.ModuleInstanceNotFoundException;
import de.solnotor.bpc.api.exception.ModuleNotFoundException;

import java.util.ArrayList;
import java.util.List;

/**
 * Looks up the settings of backend connections.
 */
public final class BackendConnections {

    /**
     * Holds only static helpers and is never instantiated.
     */
    private BackendConnections() {
    }

    public static ModuleConfiguration getModuleConfiguration(ModuleManager moduleManager, String instanceId)
            throws ModuleNotFoundException, ModuleInstanceNotFoundException {
        // An unknown instance id gives ModuleInstanceNotFoundException.
        return getModule(moduleManager).getModuleInstanceById(instanceId).getConfiguration();
    }

    /**
     * The settings of every backend connection of the type.
     */
    public static List<ModuleConfiguration> getAllModuleConfigurations(ModuleManager moduleManager, String instanceType)
            throws ModuleNotFoundException {
        List<ModuleConfiguration> configurations = new ArrayList<>();
        // Builds a new list in the order the module yields the instances; it is empty when no
        // instance has the type.
        for (ModuleInstance instance : getModule(moduleManager).getModuleInstancesByInstanceType(instanceType)) {
            configurations.add(instance.getConfiguration());
        }
        return configurations;
    }

    private static BackendConnectionsModule getModule(ModuleManager moduleManager) throws ModuleNotFoundException {
        // The module registered under MODULE_ID must be a BackendConnectionsModule, otherwise the
        // cast throws ClassCastException.
        return (BackendConnectionsModule) moduleManager.getModuleById(BackendConnectionsModule.MODULE_ID);
    }
}
