/*
 * Keeps the settings of one module or module instance in memory and sends changes through the
 * module manager. updateSetting never touches the map held here: a new value shows up in this
 * object only after the manager has stored it and putSettings hands it back. The ids given to the
 * constructor decide where every update is stored.
 */
package de.solnotor.bpc.core.opensearch;

import de.solnotor.bpc.api.Setting;
import de.solnotor.bpc.api.SettingException;
import de.solnotor.bpc.core.ModuleManagerImpl;
import de.solnotor.bpc.module.simple.SimpleModuleConfig;
import de.solnotor.bpc.module.simple.SimpleSettingImpl;

import java.util.Collection;
import java.util.List;
import java.util.Map;

/**
 * The settings of a module or a module instance as kept in the {@code bpc-configuration} index.
 */
public class ModuleConfigurationImpl extends SimpleModuleConfig {

    private final ModuleManagerImpl moduleManager;
    private final String moduleId;
    private final String instanceId;
    private final String instanceType;

    public ModuleConfigurationImpl(ModuleManagerImpl moduleManager, String moduleId, String instanceId,
            String instanceType, Map<String, Setting> settings) {
        super(settings);
        this.moduleManager = moduleManager;
        this.moduleId = moduleId;
        this.instanceId = instanceId;
        this.instanceType = instanceType;
    }

    public String getInstanceId() {
        return instanceId;
    }

    public String getInstanceType() {
        return instanceType;
    }

    /**
     * Stores the value as a setting of this module or instance, whatever ids the given setting has.
     */
    @Override
    public void updateSetting(Setting setting, boolean validate) throws SettingException {
        // The given setting's module and instance ids are replaced by this object's, so a setting
        // taken from another instance is stored under this one; name, type and value are kept.
        moduleManager.updateSettings(List.of(new SimpleSettingImpl(moduleId, instanceId, instanceType,
                setting.getName(), setting.getType(), setting.getValue())), validate);
    }

    /**
     * Takes over settings that the module manager has stored.
     */
    public void putSettings(Collection<Setting> storedSettings) throws SettingException {
        for (Setting setting : storedSettings) {
            // super.updateSetting writes only the local map and skips validation, since the
            // manager has already stored these values. Calling this.updateSetting here would send
            // them back to the manager instead.
            super.updateSetting(setting, false);
        }
    }
}
