/*
 * Builds ordered maps from key-value varargs and reads typed values out of loosely typed maps.
 * Each getter falls back to its default on a null map, a missing key or a null value. It also
 * deep-copies data by a JSON round trip through its own ObjectMapper.
 */
package de.solnotor.bpc.util;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

import com.fasterxml.jackson.databind.ObjectMapper;

public final class MapUtil {

    private static final ObjectMapper OBJECT_MAPPER = new ObjectMapper();

    private MapUtil() {
    }

    /**
     * A mutable map of the given keys and values: key1, value1, key2, value2, ...
     */
    public static Map<String, Object> mapOf(Object... keysAndValues) {
        Map<String, Object> map = new LinkedHashMap<>();
        // Pairs are read two at a time. A trailing key without a value is skipped, and a repeated
        // key keeps its last value at its first position.
        for (int i = 0; i + 1 < keysAndValues.length; i += 2) {
            // Keys become strings, so the Integer 1 and the string "1" collide, and a null key
            // becomes "null".
            map.put(String.valueOf(keysAndValues[i]), keysAndValues[i + 1]);
        }
        return map;
    }

    public static String getValueAsString(Map<String, Object> map, String key, String defaultValue) {
        Object value = map == null ? null : map.get(key);
        return value == null ? defaultValue : String.valueOf(value);
    }

    public static long getValueAsLong(Map<String, Object> map, String key, long defaultValue) {
        Object value = map == null ? null : map.get(key);
        // Numbers are truncated by longValue, so 2.9 gives 2. Other values are parsed from their
        // text: "42" gives 42, but "4.2" gives the default.
        if (value instanceof Number number) {
            return number.longValue();
        }
        try {
            return value == null ? defaultValue : Long.parseLong(String.valueOf(value));
        } catch (NumberFormatException ex) {
            return defaultValue;
        }
    }

    public static boolean getValueAsBoolean(Map<String, Object> map, String key, boolean defaultValue) {
        Object value = map == null ? null : map.get(key);
        // Only the text "true", in any case, gives true. Any other non-null value, such as "yes"
        // or 1, gives false, never the default.
        return value == null ? defaultValue : Boolean.parseBoolean(String.valueOf(value));
    }

    @SuppressWarnings("unchecked")
    public static Map<String, Object> getValueAsMap(Map<String, Object> map, String key, Map<String, Object> defaultValue) {
        Object value = map == null ? null : map.get(key);
        // The cast is not checked. A value that is not a Map gives the default.
        return value instanceof Map ? (Map<String, Object>) value : defaultValue;
    }

    /**
     * A deep copy of plain JSON-like data, made of mutable maps and lists.
     */
    @SuppressWarnings("unchecked")
    public static <T> T deepCopy(T value) throws IOException {
        // Serialises the value to bytes and reads them back as Object, so the copy is made of
        // maps, lists, strings, numbers and booleans whatever T was. The cast to T therefore only
        // holds for data of that shape.
        return (T) OBJECT_MAPPER.readValue(OBJECT_MAPPER.writeValueAsBytes(value), Object.class);
    }
}
