/*
 * Converts one stored value to text, boolean, int, list or map; some conversions also take a
 * default value.
 */
package de.solnotor.bpc.api;

import java.util.List;
import java.util.Map;

/**
 * A setting's value, read as the type the caller needs.
 */
public interface SettingValue {

    String asString();

    String asString(String defaultValue);

    boolean asBoolean();

    boolean asBoolean(boolean defaultValue);

    int asInt(int defaultValue);

    <T> List<T> asList();

    @SuppressWarnings("rawtypes")
    Map asMap();
}
