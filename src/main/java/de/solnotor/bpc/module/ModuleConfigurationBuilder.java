/*
 * Collects settings in a fluent chain: set the module id, instance id and type, add settings from
 * files, then build. Each added setting captures the ids set at that moment, so the with-calls
 * must come before addSortableGroupedSettingsFromFile. Settings are keyed by name in insertion
 * order. A later setting with an existing name replaces the earlier one but keeps its first
 * position.
 */
package de.solnotor.bpc.module;

import de.solnotor.bpc.api.ModuleConfiguration;
import de.solnotor.bpc.api.Setting;
import de.solnotor.bpc.module.simple.SimpleModuleConfig;
import de.solnotor.bpc.module.simple.SimpleSettingImpl;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.URL;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.osgi.framework.Bundle;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

/**
 * Builds a configuration of default settings. A settings file is a JSON list of groups, each
 * {@code {"group": ..., "settings": [{"name": ..., "type": ..., "value": ...}, ...]}}, in the
 * order in which the settings are shown.
 */
public class ModuleConfigurationBuilder {

    /**
     * One shared mapper; ObjectMapper is thread-safe for reading once it is configured, and this
     * one is never reconfigured.
     */
    private static final ObjectMapper OBJECT_MAPPER = new ObjectMapper();

    private String moduleId;
    private String instanceId;
    private String instanceType;
    private final Map<String, Setting> settings = new LinkedHashMap<>();

    private ModuleConfigurationBuilder() {
    }

    public static ModuleConfigurationBuilder newInstance() {
        return new ModuleConfigurationBuilder();
    }

    public ModuleConfigurationBuilder withModuleId(String moduleId) {
        this.moduleId = moduleId;
        return this;
    }

    public ModuleConfigurationBuilder withInstanceId(String instanceId) {
        this.instanceId = instanceId;
        return this;
    }

    public ModuleConfigurationBuilder withInstanceType(String instanceType) {
        this.instanceType = instanceType;
        return this;
    }

    public ModuleConfigurationBuilder addSortableGroupedSettingsFromFile(Bundle bundle, String resourcePath) {
        // Resolved inside the given bundle, so the path is relative to that bundle's root, e.g.
        // defaults/backendconnections/....json.
        URL resource = bundle.getResource(resourcePath);
        if (resource == null) {
            throw new IllegalArgumentException("No settings file " + resourcePath + " in " + bundle.getSymbolicName());
        }
        try (InputStream in = resource.openStream()) {
            // Reads the whole file as generic maps. Keys other than settings, such as group, are
            // read but not used here.
            List<Map<String, Object>> groups = OBJECT_MAPPER.readValue(in, new TypeReference<>() { });
            for (Map<String, Object> group : groups) {
                @SuppressWarnings("unchecked")
                List<Map<String, Object>> groupSettings = (List<Map<String, Object>>) group.get("settings");
                for (Map<String, Object> setting : groupSettings) {
                    String name = (String) setting.get("name");
                    // name and type are cast to String, so a non-string name or type in the file
                    // fails with ClassCastException. value stays as parsed from JSON: a String,
                    // Number, Boolean, List or Map.
                    settings.put(name, new SimpleSettingImpl(moduleId, instanceId, instanceType, name,
                            (String) setting.get("type"), setting.get("value")));
                }
            }
        } catch (IOException ex) {
            // The IOException becomes unchecked, so the builder chain needs no throws clause.
            throw new UncheckedIOException("Failed to read the settings file " + resourcePath, ex);
        }
        return this;
    }

    public ModuleConfiguration build() {
        // SimpleModuleConfig copies the map, so a built configuration is not changed by later
        // adds, and building twice gives independent configurations.
        return new SimpleModuleConfig(settings);
    }
}
