/*
 * Looks up modules by id or by class; both lookups declare a ModuleNotFoundException.
 */
package de.solnotor.bpc.api;

import de.solnotor.bpc.api.exception.ModuleNotFoundException;

/**
 * The program's modules, with their settings kept in the {@code bpc-configuration} index.
 */
public interface ModuleManager {

    Module getModuleById(String moduleId) throws ModuleNotFoundException;

    <T> T getModuleByClass(Class<T> moduleClass) throws ModuleNotFoundException;
}
