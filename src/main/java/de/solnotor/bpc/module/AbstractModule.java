/*
 * Base for modules. It keeps the module id, the current module-level configuration and a
 * thread-safe map of instances. The module manager sets the configuration and adds or removes
 * instances, while lookups by id or by type read the same map. Subclasses override the default
 * configurations and createModuleInstance to supply their own settings and instance class.
 */
package de.solnotor.bpc.module;

import de.solnotor.bpc.api.Module;
import de.solnotor.bpc.api.ModuleConfiguration;
import de.solnotor.bpc.api.ModuleInstance;
import de.solnotor.bpc.api.exception.ModuleInstanceNotFoundException;
import de.solnotor.bpc.module.simple.SimpleModuleConfig;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A module with its module-level settings and its instances, as the module manager loads and
 * stores them.
 */
public abstract class AbstractModule implements Module {

    private final String moduleId;
    /**
     * volatile, so a configuration set on one thread is seen by readers on other threads without
     * locking.
     */
    private volatile ModuleConfiguration configuration;
    /**
     * ConcurrentHashMap lets lookups run while instances are added or removed; it rejects null
     * keys and null values.
     */
    private final Map<String, ModuleInstance> instances = new ConcurrentHashMap<>();

    protected AbstractModule(String moduleId) {
        this.moduleId = moduleId;
    }

    @Override
    public String getModuleId() {
        return moduleId;
    }

    @Override
    public ModuleConfiguration getConfiguration() {
        return configuration;
    }

    public void setConfiguration(ModuleConfiguration configuration) {
        this.configuration = configuration;
    }

    public ModuleInstance getModuleInstanceById(String instanceId) throws ModuleInstanceNotFoundException {
        // A null id is handled first because ConcurrentHashMap.get throws on null; both null and
        // unknown ids end in ModuleInstanceNotFoundException.
        ModuleInstance instance = instanceId == null ? null : instances.get(instanceId);
        if (instance == null) {
            throw new ModuleInstanceNotFoundException(moduleId, instanceId);
        }
        return instance;
    }

    public List<ModuleInstance> getModuleInstancesByInstanceType(String instanceType) {
        List<ModuleInstance> result = new ArrayList<>();
        // Iterates a weakly consistent view, so concurrent changes may or may not show, but no
        // ConcurrentModificationException is thrown.
        for (ModuleInstance instance : instances.values()) {
            // Instances without a type never match, even when instanceType is null; the result is
            // a new list, empty when nothing matches.
            if (instance.getInstanceType() != null && instance.getInstanceType().equals(instanceType)) {
                result.add(instance);
            }
        }
        return result;
    }

    public void putModuleInstance(ModuleInstance instance) {
        instances.put(instance.getModuleId(), instance);
    }

    public void removeModuleInstance(String instanceId) {
        // Removing an id that is not present changes nothing.
        instances.remove(instanceId);
    }

    /**
     * The defaults of the module-level settings, stored when the module is loaded.
     */
    public ModuleConfiguration getDefaultConfiguration() {
        // Map.of() is immutable, but SimpleModuleConfig copies it, so settings can still be added
        // to the returned configuration.
        return new SimpleModuleConfig(Map.of());
    }

    /**
     * The defaults of the settings of an instance of that type; none by default.
     */
    public ModuleConfiguration getDefaultInstanceConfiguration(String instanceType) {
        return new SimpleModuleConfig(Map.of());
    }

    /**
     * The object that represents an instance of this module.
     */
    public ModuleInstance createModuleInstance(String instanceId, String instanceType, ModuleConfiguration configuration) {
        return new SimpleModuleInstance(this, instanceId, instanceType, configuration);
    }
}
