/*
 * Turns a loosely typed map into an ItemRestriction. Each value is converted with String.valueOf,
 * a single value becomes a one-element list, and a missing map or key gives null.
 */
package de.solnotor.bpc.core;

import de.solnotor.bpc.api.ItemRestriction;

import java.util.List;
import java.util.Map;

/**
 * Reads an item restriction from its map form ({@code user}, {@code organisations}, {@code roles},
 * {@code rights}).
 */
public final class ItemRestrictionFactory {

    private ItemRestrictionFactory() {
    }

    public static ItemRestriction create(Map<String, Object> source) {
        if (source == null) {
            return null;
        }
        ItemRestriction restriction = new ItemRestriction();
        restriction.setUser(source.get("user") == null ? null : String.valueOf(source.get("user")));
        restriction.setOrganisations(strings(source.get("organisations")));
        restriction.setRoles(strings(source.get("roles")));
        restriction.setRights(strings(source.get("rights")));
        return restriction;
    }

    private static List<String> strings(Object value) {
        if (value instanceof List<?> list) {
            // For example, a list of 1 and a gives the strings 1 and a, and a null element becomes
            // the text null; both branches return unmodifiable lists.
            return list.stream().map(String::valueOf).toList();
        }
        return value == null ? null : List.of(String.valueOf(value));
    }
}
