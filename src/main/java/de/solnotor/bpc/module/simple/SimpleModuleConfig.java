/*
 * In-memory ModuleConfiguration backed by a synchronized, insertion-ordered copy of the given map;
 * reads and updates touch only that copy.
 */
package de.solnotor.bpc.module.simple;

import de.solnotor.bpc.api.ModuleConfiguration;
import de.solnotor.bpc.api.Setting;
import de.solnotor.bpc.api.SettingException;
import de.solnotor.bpc.api.SettingValue;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Settings held in memory only, such as defaults or settings not yet stored.
 */
public class SimpleModuleConfig implements ModuleConfiguration {

    private final Map<String, Setting> settings;

    public SimpleModuleConfig(Map<String, Setting> settings) {
        // Copies the argument, so later changes to the caller's map do not show here; the source's
        // iteration order is kept.
        this.settings = Collections.synchronizedMap(new LinkedHashMap<>(settings));
    }

    @Override
    public Setting getSetting(String name) {
        return settings.get(name);
    }

    @Override
    public SettingValue getSettingValue(String name) {
        // An unknown name gives a SettingValue with no value, so its as-methods return their
        // defaults instead of failing.
        return new SimpleSettingValueImpl(getSetting(name));
    }

    @Override
    public Map<String, Setting> getSettings() {
        synchronized (settings) {
            // The copy is made inside synchronized because the wrapper does not lock iteration;
            // the result is a read-only snapshot.
            return Collections.unmodifiableMap(new LinkedHashMap<>(settings));
        }
    }

    /**
     * Changes the setting in memory; nothing validates or stores it.
     */
    @Override
    public void updateSetting(Setting setting, boolean validate) throws SettingException {
        // Keyed by the setting's own name: an existing entry keeps its position, and a new one
        // goes last.
        settings.put(setting.getName(), setting);
    }
}
