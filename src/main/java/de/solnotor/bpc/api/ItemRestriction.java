/*
 * Decides access to an item from a user session. A named user overrides every other rule;
 * otherwise each of the three lists is checked against the names the session holds. The field
 * defaults and setters turn null into an empty list, so the lists are never null.
 */
package de.solnotor.bpc.api;

import de.solnotor.bpc.api.auth.Organisation;
import de.solnotor.bpc.api.auth.Right;
import de.solnotor.bpc.api.auth.Role;
import de.solnotor.bpc.api.auth.UserSession;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonInclude;

/**
 * Who may read or change an item: one user, or else whoever belongs to one of the organisations,
 * has one of the roles and one of the rights (each non-empty list must match).
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public class ItemRestriction {

    /**
     * When set and non-empty, only this login name has access and the lists are ignored.
     */
    private String user;
    private List<String> organisations = new ArrayList<>();
    private List<String> roles = new ArrayList<>();
    private List<String> rights = new ArrayList<>();

    public String getUser() {
        return user;
    }

    public void setUser(String user) {
        this.user = user;
    }

    public List<String> getOrganisations() {
        return organisations;
    }

    public void setOrganisations(List<String> organisations) {
        this.organisations = organisations == null ? new ArrayList<>() : organisations;
    }

    public List<String> getRoles() {
        return roles;
    }

    public void setRoles(List<String> roles) {
        this.roles = roles == null ? new ArrayList<>() : roles;
    }

    public List<String> getRights() {
        return rights;
    }

    public void setRights(List<String> rights) {
        this.rights = rights == null ? new ArrayList<>() : rights;
    }

    /**
     * True when the restriction names a user or at least one organisation, role or right.
     */
    @JsonIgnore
    public boolean isValid() {
        // Example: a null user with empty lists gives false, while a single role gives true.
        return !isEmpty(user) || !organisations.isEmpty() || !roles.isEmpty() || !rights.isEmpty();
    }

    public boolean hasAccess(UserSession userSession) {
        if (userSession == null) {
            return false;
        }
        if (!isEmpty(user)) {
            // Compares exactly, so a difference in case denies access.
            return user.equals(userSession.getLoginName());
        }
        // Example: roles [admin, editor] with empty organisations and rights grant access to a
        // session holding role editor. A session holding neither admin nor editor is denied.
        return matches(organisations, userSession.getOrganisations().stream().map(Organisation::getName).collect(Collectors.toSet()))
                && matches(roles, userSession.getRoles().stream().map(Role::getName).collect(Collectors.toSet()))
                && matches(rights, userSession.getRights().stream().map(Right::getName).collect(Collectors.toSet()));
    }

    private static boolean matches(List<String> required, Set<String> held) {
        // An empty list places no demand; otherwise one shared name is enough.
        return required.isEmpty() || required.stream().anyMatch(held::contains);
    }

    private static boolean isEmpty(String value) {
        return value == null || value.isEmpty();
    }

    @Override
    public String toString() {
        return "ItemRestriction{user=" + user + ", organisations=" + organisations + ", roles=" + roles + ", rights=" + rights + "}";
    }
}
