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
        for (int i = 0; i + 1 < keysAndValues.length; i += 2) {
            map.put(String.valueOf(keysAndValues[i]), keysAndValues[i + 1]);
        }
        return map;
    }

    /**
     * A deep copy of plain JSON-like data, made of mutable maps and lists.
     */
    @SuppressWarnings("unchecked")
    public static <T> T deepCopy(T value) throws IOException {
        return (T) OBJECT_MAPPER.readValue(OBJECT_MAPPER.writeValueAsBytes(value), Object.class);
    }
}
