/*
 * Gives one view of an identity provider's users, organisations, roles and rights and the links
 * between them. Read methods list the entities or the members of one entity; add and delete
 * methods create, link, unlink or remove them. Every call carries the requesting user's session
 * and the current HTTP request along with its own arguments. Three default methods let a simple
 * provider skip hierarchy and indirect roles: detailed organisations come out flat, and direct
 * roles equal all roles. Failures surface as IdentityManagerException.
 */
package de.solnotor.bpc.api.identityManagement;

import de.solnotor.bpc.api.auth.Organisation;
import de.solnotor.bpc.api.auth.Right;
import de.solnotor.bpc.api.auth.Role;
import de.solnotor.bpc.api.auth.User;
import de.solnotor.bpc.api.auth.UserSession;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;

/**
 * Reads and changes the users, organisations, roles and rights of an identity provider. An
 * operation that the identity provider can't do throws an
 * {@link IdentityManagerUnsupportedOperationException}.
 */
public interface IdentityManager {

    /**
     * The user, or null or a {@code UserNotFoundException} when there is none with that id.
     */
    User getUser(UserSession requestingUserSession, HttpServletRequest request, String userId) throws IdentityManagerException;

    List<User> getUsers(UserSession requestingUserSession, HttpServletRequest request) throws IdentityManagerException;

    Set<Organisation> getOrganisations(UserSession requestingUserSession, HttpServletRequest request) throws IdentityManagerException;

    Set<Role> getRoles(UserSession requestingUserSession, HttpServletRequest request) throws IdentityManagerException;

    Set<Right> getRights(UserSession requestingUserSession, HttpServletRequest request) throws IdentityManagerException;

    Set<Organisation> getUserOrganisations(UserSession requestingUserSession, HttpServletRequest request, String userId) throws IdentityManagerException;

    /**
     * Lists the members of one organisation; getRoleUsers and getRightUsers do the same for a role
     * or a right.
     */
    List<User> getOrganisationUsers(UserSession requestingUserSession, HttpServletRequest request, String orgName) throws IdentityManagerException;

    List<User> getRoleUsers(UserSession requestingUserSession, HttpServletRequest request, String roleName) throws IdentityManagerException;

    Set<Role> getOrganisationRoles(UserSession requestingUserSession, HttpServletRequest request, String orgName) throws IdentityManagerException;

    /**
     * The roles of the user, those it holds through other roles and organisations included.
     */
    Set<Role> getUserRoles(UserSession requestingUserSession, HttpServletRequest request, String userId) throws IdentityManagerException;

    Set<Right> getUserRights(UserSession requestingUserSession, HttpServletRequest request, String userId) throws IdentityManagerException;

    List<User> getRightUsers(UserSession requestingUserSession, HttpServletRequest request, String rightName) throws IdentityManagerException;

    Set<Role> getRoleMappedRoles(UserSession requestingUserSession, HttpServletRequest request, String roleName) throws IdentityManagerException;

    /**
     * Creates a user from only an id and a password; the overload below takes a whole User so that
     * more fields are set at once.
     */
    void addUser(UserSession requestingUserSession, HttpServletRequest request, String userId, String userPassword) throws IdentityManagerException;

    void addUser(UserSession requestingUserSession, HttpServletRequest request, User user, String userPassword) throws IdentityManagerException;

    /**
     * Adds the user to the organisation, which is created when it does not exist.
     */
    void addOrganisation(UserSession requestingUserSession, HttpServletRequest request, String userId, String orgName) throws IdentityManagerException;

    /**
     * Creates the organisation below the parent; an empty or null parent means none.
     */
    void addNewOrganisation(UserSession requestingUserSession, HttpServletRequest request, String orgName, String parentOrgName) throws IdentityManagerException;

    /**
     * Grants the right to the user. deleteRight with a user id takes it away again, while
     * deleteRight without one removes the right itself.
     */
    void addRight(UserSession requestingUserSession, HttpServletRequest request, String userId, String rightName) throws IdentityManagerException;

    /**
     * With a user id, gives the role to the user; the overload below without one only creates the
     * role.
     */
    void addRole(UserSession requestingUserSession, HttpServletRequest request, String userId, String roleName) throws IdentityManagerException;

    void addRole(UserSession requestingUserSession, HttpServletRequest request, String roleName) throws IdentityManagerException;

    void addOrganisationRole(UserSession requestingUserSession, HttpServletRequest request, String orgName, String roleName) throws IdentityManagerException;

    /**
     * Links mappedRoleName under roleName; getRoleMappedRoles reads these links and
     * deleteRoleMappedRole removes one.
     */
    void addRoleMappedRole(UserSession requestingUserSession, HttpServletRequest request, String roleName, String mappedRoleName) throws IdentityManagerException;

    void deleteUser(UserSession requestingUserSession, HttpServletRequest request, String userId) throws IdentityManagerException;

    /**
     * With a user id, removes the user from the organisation; the overload below deletes the
     * organisation itself.
     */
    void deleteOrganisation(UserSession requestingUserSession, HttpServletRequest request, String userId, String orgName) throws IdentityManagerException;

    void deleteOrganisation(UserSession requestingUserSession, HttpServletRequest request, String orgName) throws IdentityManagerException;

    /**
     * Follows the same pattern: with a user id the role is taken from the user, and without one
     * the role is deleted.
     */
    void deleteRole(UserSession requestingUserSession, HttpServletRequest request, String userId, String roleName) throws IdentityManagerException;

    void deleteRole(UserSession requestingUserSession, HttpServletRequest request, String roleName) throws IdentityManagerException;

    void deleteOrganisationRole(UserSession requestingUserSession, HttpServletRequest request, String orgName, String roleName) throws IdentityManagerException;

    void deleteRoleMappedRole(UserSession requestingUserSession, HttpServletRequest request, String roleName, String mappedRoleName) throws IdentityManagerException;

    void deleteRight(UserSession requestingUserSession, HttpServletRequest request, String userId, String rightName) throws IdentityManagerException;

    void deleteRight(UserSession requestingUserSession, HttpServletRequest request, String rightName) throws IdentityManagerException;

    /**
     * Writes the given user's fields; the password has its own method, updateUserPassword.
     */
    void updateUser(UserSession requestingUserSession, HttpServletRequest request, User user) throws IdentityManagerException;

    void updateUserPassword(UserSession requestingUserSession, HttpServletRequest request, String userId, String userPassword) throws IdentityManagerException;

    boolean checkUserPassword(UserSession requestingUserSession, HttpServletRequest request, String userId, String userPassword) throws IdentityManagerException;

    /**
     * The organisations with the organisations below them; without a hierarchy, each one alone.
     */
    default Set<DetailedOrganisation> getOrganisationsDetailed(UserSession requestingUserSession, HttpServletRequest request) throws IdentityManagerException {
        // Calls getOrganisations once and wraps each name with an immutable empty child list, so
        // the result is flat. Two organisations with the same name give equal records and collapse
        // into one set entry.
        Set<DetailedOrganisation> organisations = new HashSet<>();
        for (Organisation organisation : getOrganisations(requestingUserSession, request)) {
            organisations.add(new DetailedOrganisation(organisation.getName(), List.of()));
        }
        return organisations;
    }

    /**
     * True when {@link #getUserRoles} holds roles that the user has only through other roles or
     * organisations, which {@link #getUserDirectRoles} leaves out.
     */
    default boolean supportsIndirectRoles() {
        // Goes with the default getUserDirectRoles: when indirect roles aren't reported, all roles
        // and direct roles are the same set. A provider that returns true also needs its own
        // getUserDirectRoles, or the direct roles would include the indirect ones.
        return false;
    }

    default Set<Role> getUserDirectRoles(UserSession requestingUserSession, HttpServletRequest request, String userId) throws IdentityManagerException {
        // Without indirect roles, all of the user's roles are direct, so the full set is returned
        // as it is.
        return getUserRoles(requestingUserSession, request, userId);
    }
}
