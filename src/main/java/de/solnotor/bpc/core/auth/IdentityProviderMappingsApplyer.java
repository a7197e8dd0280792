/*
 * Each pass looks up every organisation, role and right the user holds and adds what the mappings
 * assign to it. Any pass that adds something starts another, so chains of mappings are followed to
 * their end.
 */
package de.solnotor.bpc.core.auth;

import de.solnotor.bpc.api.auth.Organisation;
import de.solnotor.bpc.api.auth.Right;
import de.solnotor.bpc.api.auth.Role;

import java.util.ArrayList;
import java.util.Set;

/**
 * Adds to a user's organisations, roles and rights, in place, what the mappings assign to the
 * organisations, roles and rights the user already holds, until nothing more is added.
 */
public class IdentityProviderMappingsApplyer {

    private final Set<Organisation> organisations;
    private final Set<Role> roles;
    private final Set<Right> rights;

    public IdentityProviderMappingsApplyer(Set<Organisation> organisations, Set<Role> roles, Set<Right> rights) {
        this.organisations = organisations;
        this.roles = roles;
        this.rights = rights;
    }

    public void applyIdentityProviderMappings(IdentityProviderMappings mappings) {
        boolean added = true;
        // Stops after the first pass that adds nothing. Example: role A maps to role B, and B maps
        // to right R. Pass one adds B, pass two adds R, and pass three adds nothing and ends the
        // loop.
        while (added) {
            added = false;
            // Iterates over copies because apply adds to these very sets, which would break
            // iteration over the live set.
            for (Organisation organisation : new ArrayList<>(organisations)) {
                added |= apply(mappings, IdentityProviderMappings.ORGANISATIONS, organisation.getName());
            }
            for (Role role : new ArrayList<>(roles)) {
                added |= apply(mappings, IdentityProviderMappings.ROLES, role.getName());
            }
            for (Right right : new ArrayList<>(rights)) {
                added |= apply(mappings, IdentityProviderMappings.RIGHTS, right.getName());
            }
        }
    }

    private boolean apply(IdentityProviderMappings mappings, String topLevelKey, String name) {
        // Uses non-short-circuit | so all three addAll calls run even when the first one already
        // added something.
        return organisations.addAll(OrganisationFactory.getOrganisations(mappings.getAssignedOrganisations(topLevelKey, name)))
                | roles.addAll(RolesFactory.getRoles(mappings.getAssignedRoles(topLevelKey, name)))
                | rights.addAll(RightFactory.getRights(mappings.getAssignedRights(topLevelKey, name)));
    }
}
