/*
 * String helpers for empty checks, for joining a list and for gluing two parts with one separator.
 */
package de.solnotor.bpc.util;

import java.util.List;

public final class StringUtil {

    private StringUtil() {
    }

    public static boolean isNullOrEmpty(String value) {
        return value == null || value.isEmpty();
    }

    public static String implode(String separator, List<String> values) {
        // A null list throws NullPointerException, and null elements appear as "null".
        return String.join(separator, values);
    }

    /**
     * Joins both parts with exactly one separator between them; an empty or missing part gives the other one.
     */
    public static String glue(String first, String second, char separator) {
        if (isNullOrEmpty(first)) {
            // When both parts are empty or null, the result is "", never null.
            return second == null ? "" : second;
        }
        if (isNullOrEmpty(second)) {
            return first;
        }
        // Only one separator is trimmed from each side. For example, glue("a/", "/b", '/') gives
        // "a/b", but glue("a//", "b", '/') gives "a//b".
        String head = first.charAt(first.length() - 1) == separator ? first.substring(0, first.length() - 1) : first;
        String tail = second.charAt(0) == separator ? second.substring(1) : second;
        return head + separator + tail;
    }
}
