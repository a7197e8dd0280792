/*
 * Static helpers that create Role objects from names, from Karaf role principals, or the bpcuser
 * role.
 */
package de.solnotor.bpc.core.auth;

import de.solnotor.bpc.api.auth.Role;

import java.util.LinkedHashSet;
import java.util.Set;

import org.apache.karaf.jaas.boot.principal.RolePrincipal;

/**
 * Builds roles by name.
 */
public final class RolesFactory {

    /**
     * The role that every user holds.
     */
    public static final String BPC_USER_ROLE = "bpcuser";

    private RolesFactory() {
    }

    public static Role getRole(String name) {
        return new Role(name);
    }

    public static Role getRole(RolePrincipal rolePrincipal) {
        // Uses only the principal's name.
        return getRole(rolePrincipal.getName());
    }

    public static Role getBpcUserRole() {
        return getRole(BPC_USER_ROLE);
    }

    public static Set<Role> getRoles(Set<String> names) {
        Set<Role> roles = new LinkedHashSet<>();
        // The LinkedHashSet keeps the order in which names are iterated.
        names.forEach(name -> roles.add(getRole(name)));
        return roles;
    }
}
