package de.solnotor.bpc.util;

import java.util.LinkedHashMap;
import java.util.Map;

public final class MapUtil {

    private MapUtil() {
    }

    /**
     * A mutable map of the given keys and values: key1, value1, key2, value2, ...
     */
    public static Map<String, Object> mapOf(Object... keysAndValues) {
        Map<String, Object> map = new LinkedHashMap<>();
        for (int i = 0; i + 1 < keysAndValues.length; i += 2) {
            map.put(String.valueOf(keysAndValues[i]), keysAndValues[i + 1]);
        }
        return map;
    }
}
