package de.solnotor.bpc.util;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.Map;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

public final class JsonUtil {

    private JsonUtil() {
    }

    /**
     * Reads the JSON file into an object of the class.
     */
    public static <T> T convertJsonFileToPojo(File file, Class<T> pojoClass) throws IOException {
        ObjectMapper mapper = ObjectMapperPool.getInstance().take();
        try {
            return mapper.readValue(file, pojoClass);
        } finally {
            ObjectMapperPool.getInstance().restore(mapper);
        }
    }

    /**
     * Reads the JSON text into an object of the class.
     */
    public static <T> T convertJsonStringToPojo(String json, Class<T> pojoClass) throws IOException {
        ObjectMapper mapper = ObjectMapperPool.getInstance().take();
        try {
            return mapper.readValue(json, pojoClass);
        } finally {
            ObjectMapperPool.getInstance().restore(mapper);
        }
    }

    /**
     * Reads a JSON array into a list of objects of the class.
     */
    public static <T> List<T> convertJsonStringToListOfPojo(String json, Class<T> pojoClass) throws IOException {
        ObjectMapper mapper = ObjectMapperPool.getInstance().take();
        try {
            return mapper.readValue(json, mapper.getTypeFactory().constructCollectionType(List.class, pojoClass));
        } finally {
            ObjectMapperPool.getInstance().restore(mapper);
        }
    }

    /**
     * Reads a JSON object into a map of plain maps, lists, strings, numbers and booleans.
     */
    public static Map<String, Object> jsonStringAsMap(String json) throws IOException {
        ObjectMapper mapper = ObjectMapperPool.getInstance().take();
        try {
            return mapper.readValue(json, new TypeReference<Map<String, Object>>() { });
        } finally {
            ObjectMapperPool.getInstance().restore(mapper);
        }
    }

    /**
     * The object's JSON properties as a map.
     */
    public static Map<String, Object> convertPojoToMap(Object pojo) {
        ObjectMapper mapper = ObjectMapperPool.getInstance().take();
        try {
            return mapper.convertValue(pojo, new TypeReference<Map<String, Object>>() { });
        } finally {
            ObjectMapperPool.getInstance().restore(mapper);
        }
    }
}
