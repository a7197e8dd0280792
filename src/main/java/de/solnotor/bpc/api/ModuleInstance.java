/*
 * Ties an instance to its parent module, its type and its own settings.
 */
package de.solnotor.bpc.api;

/**
 * One configured instance of a module, such as a backend connection.
 */
public interface ModuleInstance {

    /**
     * The instance's own id, under which it is addressed like a module.
     */
    String getModuleId();

    Module getParentModule();

    String getInstanceType();

    ModuleConfiguration getConfiguration();
}
