/*
 * Holds an unmodifiable copy of the given settings, or an empty list for null, so later changes to
 * the caller's list don't show here.
 */
package de.solnotor.bpc.core;

import de.solnotor.bpc.api.Setting;
import de.solnotor.bpc.api.Settings;

import java.util.List;

public class SettingsImpl implements Settings {

    private final List<Setting> settings;

    public SettingsImpl(List<Setting> settings) {
        this.settings = settings == null ? List.of() : List.copyOf(settings);
    }

    @Override
    public List<Setting> getSettings() {
        return settings;
    }
}
