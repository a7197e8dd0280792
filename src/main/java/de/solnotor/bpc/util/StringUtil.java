package de.solnotor.bpc.util;

import java.util.List;

public final class StringUtil {

    private StringUtil() {
    }

    public static boolean isNullOrEmpty(String value) {
        return value == null || value.isEmpty();
    }

    public static String implode(String separator, List<String> values) {
        return String.join(separator, values);
    }
}
