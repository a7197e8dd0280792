package de.solnotor.bpc.util;

import java.io.IOException;
import java.util.Map;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

public final class JsonUtil {

    private static final ObjectMapper OBJECT_MAPPER = new ObjectMapper();

    private JsonUtil() {
    }

    public static JsonNode convertMapToJsonNode(Map<?, ?> map) {
        return OBJECT_MAPPER.valueToTree(map);
    }

    /**
     * The JSON object as a map; malformed JSON or another JSON type gives an IOException.
     */
    public static Map<String, Object> jsonStringAsMap(String json) throws IOException {
        return OBJECT_MAPPER.readValue(json, new TypeReference<Map<String, Object>>() { });
    }
}
