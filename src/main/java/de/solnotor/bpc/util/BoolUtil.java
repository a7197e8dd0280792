/*
 * Converts loosely typed values, such as configuration entries, to boolean with a caller-chosen
 * default.
 */
package de.solnotor.bpc.util;

public final class BoolUtil {

    private BoolUtil() {
    }

    /**
     * A Boolean as it is, a String "true" or "false" (any case) as that value; anything else gives the default.
     */
    public static boolean getBoolean(Object value, boolean defaultValue) {
        if (value instanceof Boolean bool) {
            return bool;
        }
        if (value instanceof String text) {
            String trimmed = text.trim();
            // Unlike Boolean.parseBoolean alone, text such as "yes" or "1" gives the default
            // instead of false.
            if ("true".equalsIgnoreCase(trimmed) || "false".equalsIgnoreCase(trimmed)) {
                return Boolean.parseBoolean(trimmed);
            }
        }
        return defaultValue;
    }
}
