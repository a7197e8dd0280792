/*
 * Builds an insertion-ordered, growable LinkedHashSet from varargs.
 */
package de.solnotor.bpc.util;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public final class SetUtil {

    private SetUtil() {
    }

    /**
     * A mutable set of the values.
     */
    @SafeVarargs
    public static <T> Set<T> setOf(T... values) {
        // List.of throws on a null value. Duplicates are dropped and keep their first position.
        return new LinkedHashSet<>(List.of(values));
    }
}
