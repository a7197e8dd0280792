package de.solnotor.bpc.util;

import java.io.File;
import java.io.IOException;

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
}
