/*
 * Static helpers that create Right objects from names.
 */
package de.solnotor.bpc.core.auth;

import de.solnotor.bpc.api.auth.Right;

import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Builds rights by name.
 */
public final class RightFactory {

    private RightFactory() {
    }

    public static Right getRight(String name) {
        return new Right(name);
    }

    public static Set<Right> getRights(Set<String> names) {
        Set<Right> rights = new LinkedHashSet<>();
        // The LinkedHashSet keeps the order in which names are iterated.
        names.forEach(name -> rights.add(getRight(name)));
        return rights;
    }
}
