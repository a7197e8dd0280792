/*
 * Null-coalescing helper: returns the value unless it is null, then the default.
 */
package de.solnotor.bpc.util;

public final class Generic {

    private Generic() {
    }

    public static <T> T getValueOrDefault(T value, T defaultValue) {
        return value != null ? value : defaultValue;
    }
}
