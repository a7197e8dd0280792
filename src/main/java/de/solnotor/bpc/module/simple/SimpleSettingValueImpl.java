/*
 * Typed read access over one raw value, taken from a setting at construction. Every method
 * converts on each call and falls back to a default when the value is absent or in another form.
 */
package de.solnotor.bpc.module.simple;

import de.solnotor.bpc.api.Setting;
import de.solnotor.bpc.api.SettingValue;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

/**
 * Reads a setting's value as the requested type; a missing setting gives the defaults.
 */
public class SimpleSettingValueImpl implements SettingValue {

    private final Object value;

    public SimpleSettingValueImpl(Setting setting) {
        // A null setting gives a null value, so every as-method returns its default.
        this.value = setting == null ? null : setting.getValue();
    }

    @Override
    public String asString() {
        return asString(null);
    }

    @Override
    public String asString(String defaultValue) {
        // Any non-null value goes through toString, e.g. 8080 becomes "8080".
        return value == null ? defaultValue : value.toString();
    }

    @Override
    public boolean asBoolean() {
        return asBoolean(false);
    }

    @Override
    public boolean asBoolean(boolean defaultValue) {
        if (value instanceof Boolean booleanValue) {
            return booleanValue;
        }
        if (value instanceof String stringValue && !stringValue.isBlank()) {
            // Any non-blank text other than "true" (in any case) gives false, not the default;
            // "yes" gives false, for example.
            return Boolean.parseBoolean(stringValue.trim());
        }
        return defaultValue;
    }

    @Override
    public int asInt(int defaultValue) {
        if (value instanceof Number number) {
            // Numbers are narrowed to int: 3.9 gives 3, and a long outside int range wraps around.
            return number.intValue();
        }
        if (value instanceof String stringValue && !stringValue.isBlank()) {
            try {
                // The text must be a whole int once trimmed: " 42 " gives 42, while "4.2" or "abc"
                // gives the default.
                return Integer.parseInt(stringValue.trim());
            } catch (NumberFormatException ex) {
                return defaultValue;
            }
        }
        return defaultValue;
    }

    /**
     * A list value as it is, any other value as a list of that one value, no value as an empty list.
     */
    @Override
    @SuppressWarnings("unchecked")
    public <T> List<T> asList() {
        if (value instanceof Collection<?> collection) {
            // A copy, so the caller may change the list; the elements are not checked against T.
            return new ArrayList<>((Collection<T>) collection);
        }
        List<T> list = new ArrayList<>();
        if (value != null) {
            list.add((T) value);
        }
        return list;
    }

    @Override
    @SuppressWarnings("rawtypes")
    public Map asMap() {
        // Only a Map value is returned; anything else, null included, gives null.
        return value instanceof Map map ? map : null;
    }
}
