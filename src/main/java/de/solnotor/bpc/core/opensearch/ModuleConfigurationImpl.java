package de.solnotor.bpc.core.opensearch;

import de.solnotor.bpc.api.ModuleConfiguration;
import de.solnotor.bpc.api.Setting;
import de.solnotor.bpc.api.SettingException;
import de.solnotor.bpc.api.SettingValue;
import de.solnotor.bpc.core.ModuleManagerImpl;
import de.solnotor.bpc.module.simple.SimpleSettingImpl;
import de.solnotor.bpc.module.simple.SimpleSettingValueImpl;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The settings of a module or a module instance as kept in the {@code bpc-configuration} index.
 */
public class ModuleConfigurationImpl implements ModuleConfiguration {

    private final ModuleManagerImpl moduleManager;
    private final String moduleId;
    private final String instanceId;
    private final String instanceType;
    private final Map<String, Setting> settings;

    public ModuleConfigurationImpl(ModuleManagerImpl moduleManager, String moduleId, String instanceId,
            String instanceType, Map<String, Setting> settings) {
        this.moduleManager = moduleManager;
        this.moduleId = moduleId;
        this.instanceId = instanceId;
        this.instanceType = instanceType;
        this.settings = Collections.synchronizedMap(new LinkedHashMap<>(settings));
    }

    public String getModuleId() {
        return moduleId;
    }

    public String getInstanceId() {
        return instanceId;
    }

    public String getInstanceType() {
        return instanceType;
    }

    @Override
    public Setting getSetting(String name) {
        return settings.get(name);
    }

    @Override
    public SettingValue getSettingValue(String name) {
        return new SimpleSettingValueImpl(getSetting(name));
    }

    @Override
    public Map<String, Setting> getSettings() {
        synchronized (settings) {
            return Collections.unmodifiableMap(new LinkedHashMap<>(settings));
        }
    }

    /**
     * Stores the value as a setting of this module or instance, whatever ids the given setting has.
     */
    @Override
    public void updateSetting(Setting setting, boolean validate) throws SettingException {
        moduleManager.updateSettings(List.of(new SimpleSettingImpl(moduleId, instanceId, instanceType,
                setting.getName(), setting.getType(), setting.getValue())), validate);
    }

    /**
     * Takes over settings that the module manager has stored.
     */
    public void putSettings(Collection<Setting> storedSettings) {
        storedSettings.forEach(setting -> settings.put(setting.getName(), setting));
    }
}
