/*
 * Gives read and write access to named settings. Module-level settings use the instance id
 * "noinstance", and isNoModuleInstanceId also treats null or empty as that id.
 */
package de.solnotor.bpc.api;

import java.util.Map;

/**
 * The settings of a module or of a module instance.
 */
public interface ModuleConfiguration {

    String NO_MODULE_INSTANCE_ID = "noinstance";

    /**
     * The setting, or null when there is none of that name.
     */
    Setting getSetting(String name);

    /**
     * The value of the setting; a value of null when there is none of that name.
     */
    SettingValue getSettingValue(String name);

    Map<String, Setting> getSettings();

    /**
     * Stores the setting, after asking the registered validators when {@code validate} is true.
     */
    void updateSetting(Setting setting, boolean validate) throws SettingException;

    /**
     * True for the instance id of module-level settings.
     */
    static boolean isNoModuleInstanceId(String instanceId) {
        // Example: null, "" and "noinstance" give true; any other id gives false.
        return instanceId == null || instanceId.isEmpty() || NO_MODULE_INSTANCE_ID.equals(instanceId);
    }
}
