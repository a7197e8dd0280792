/*
 * The contract an identity provider fulfils for a logged-in user: identity, expiry and the sets of
 * organisations, roles and rights that the default checks read.
 */
package de.solnotor.bpc.api.auth;

import java.util.Date;
import java.util.Map;
import java.util.Set;

/**
 * The session of a logged-in user.
 */
public interface UserSession {

    String getSessionId();

    String getLoginName();

    String getFirstName();

    String getLastName();

    String getEmail();

    Date getExpirationDate();

    Set<Organisation> getOrganisations();

    Set<Role> getRoles();

    Set<Right> getRights();

    default boolean hasRole(String role) {
        // Relies on Role's equality by name; a null string is looked up as a Role with a null
        // name.
        return getRoles().contains(new Role(role));
    }

    default boolean hasRight(String right) {
        return getRights().contains(new Right(right));
    }

    default boolean hasAnyRole(Set<String> roles) {
        // An empty set gives false, and the check stops at the first role the session holds.
        return roles.stream().anyMatch(this::hasRole);
    }

    /**
     * Data that is kept with the session and never shown, such as the tokens of an OIDC login;
     * the map may be changed.
     */
    Map<String, Object> getSensitiveCustomData();

    void destroy();
}
