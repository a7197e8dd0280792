/*
 * Static helpers that create Organisation objects from names, from Karaf group principals, or the
 * default organisation.
 */
package de.solnotor.bpc.core.auth;

import de.solnotor.bpc.api.auth.Organisation;

import java.util.LinkedHashSet;
import java.util.Set;

import org.apache.karaf.jaas.boot.principal.GroupPrincipal;

/**
 * Builds organisations by name.
 */
public final class OrganisationFactory {

    /**
     * The organisation of a user whom the identity provider gives none.
     */
    public static final String DEFAULT_ORGANISATION = "default";

    private OrganisationFactory() {
    }

    public static Organisation getOrganisation(String name) {
        // Creates a new object on each call.
        return new Organisation(name);
    }

    public static Organisation getOrganisation(GroupPrincipal groupPrincipal) {
        return getOrganisation(groupPrincipal.getName());
    }

    public static Organisation getDefaultOrganisation() {
        return getOrganisation(DEFAULT_ORGANISATION);
    }

    public static Set<Organisation> getOrganisations(Set<String> names) {
        Set<Organisation> organisations = new LinkedHashSet<>();
        // The LinkedHashSet keeps the order in which names are iterated.
        names.forEach(name -> organisations.add(getOrganisation(name)));
        return organisations;
    }
}
