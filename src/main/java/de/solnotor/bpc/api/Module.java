/*
 * Declares a module's id and its module-level settings.
 */
package de.solnotor.bpc.api;

/**
 * A part of the program with its own settings.
 */
public interface Module {

    String getModuleId();

    /**
     * The module-level settings.
     */
    ModuleConfiguration getConfiguration();
}
