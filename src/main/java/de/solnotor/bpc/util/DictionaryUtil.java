/*
 * Copies a legacy Dictionary's entries into a new HashMap that callers can change freely.
 */
package de.solnotor.bpc.util;

import java.util.Collections;
import java.util.Dictionary;
import java.util.HashMap;
import java.util.Map;

public final class DictionaryUtil {

    private DictionaryUtil() {
    }

    /**
     * A mutable map with the keys and values of the dictionary.
     */
    public static Map<String, Object> convertToMap(Dictionary<String, Object> dictionary) {
        Map<String, Object> map = new HashMap<>();
        // Collections.list takes a snapshot of the key enumeration first. A null dictionary throws
        // NullPointerException here.
        for (String key : Collections.list(dictionary.keys())) {
            map.put(key, dictionary.get(key));
        }
        return map;
    }
}
