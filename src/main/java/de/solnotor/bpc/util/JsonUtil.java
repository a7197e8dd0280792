/*
 * Converts between JSON text or files, Jackson trees, maps and plain objects. Every method goes
 * through one shared ObjectMapper with default settings.
 */
package de.solnotor.bpc.util;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.Map;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

public final class JsonUtil {

    /**
     * The mapper is shared by all methods and never reconfigured after it is created, which lets
     * concurrent callers use it.
     */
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
        // The anonymous TypeReference keeps the generic Map<String, Object> type at runtime.
        // Nested objects come back as maps and arrays as lists.
        return OBJECT_MAPPER.readValue(json, new TypeReference<Map<String, Object>>() { });
    }

    /**
     * Reads the JSON file into an object of the class.
     */
    public static <T> T convertJsonFileToPojo(File file, Class<T> pojoClass) throws IOException {
        return OBJECT_MAPPER.readValue(file, pojoClass);
    }

    /**
     * Reads the JSON text into an object of the class.
     */
    public static <T> T convertJsonStringToPojo(String json, Class<T> pojoClass) throws IOException {
        return OBJECT_MAPPER.readValue(json, pojoClass);
    }

    /**
     * Reads a JSON array into a list of objects of the class.
     */
    public static <T> List<T> convertJsonStringToListOfPojo(String json, Class<T> pojoClass) throws IOException {
        // The list type is built at runtime from the class, since List<T>.class cannot be written.
        // A JSON object in place of an array gives an IOException.
        return OBJECT_MAPPER.readValue(json, OBJECT_MAPPER.getTypeFactory().constructCollectionType(List.class, pojoClass));
    }

    /**
     * The object's JSON properties as a map.
     */
    public static Map<String, Object> convertPojoToMap(Object pojo) {
        // convertValue maps the object without going through text. It throws
        // IllegalArgumentException, not IOException, when the object cannot be mapped.
        return OBJECT_MAPPER.convertValue(pojo, new TypeReference<Map<String, Object>>() { });
    }
}
