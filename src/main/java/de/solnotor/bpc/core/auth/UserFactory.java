/*
 * Builds User values: the full form takes every field, while the id-only forms, from a plain id or
 * a Karaf UserPrincipal's name, leave the names and email null.
 */
package de.solnotor.bpc.core.auth;

import de.solnotor.bpc.api.auth.User;

import org.apache.karaf.jaas.boot.principal.UserPrincipal;

/**
 * Builds the users of the identity providers.
 */
public final class UserFactory {

    private UserFactory() {
    }

    public static User getUser(String id, String displayName, String firstName, String lastName, String email) {
        return new User(id, displayName, firstName, lastName, email);
    }

    public static User getUser(String id) {
        return getUser(id, null, null, null, null);
    }

    public static User getUser(UserPrincipal userPrincipal) {
        return getUser(userPrincipal.getName());
    }
}
