/*
 * Builds a growable ArrayList from varargs, unlike the fixed-size Arrays.asList view.
 */
package de.solnotor.bpc.util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public final class ListUtil {

    private ListUtil() {
    }

    /**
     * A mutable list of the given items, in their order.
     */
    @SafeVarargs
    public static <T> List<T> listOf(T... items) {
        // Copying into an ArrayList allows add and remove; null items are kept.
        return new ArrayList<>(Arrays.asList(items));
    }
}
