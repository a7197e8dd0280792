/*
 * Names a module and one of its instances to remove.
 */
package de.solnotor.bpc.api.deployment.resource;

/**
 * Deletes the settings of a module instance, and so the instance.
 */
public interface DeleteSettingOperation {

    String getModuleId();

    String getInstanceId();
}
