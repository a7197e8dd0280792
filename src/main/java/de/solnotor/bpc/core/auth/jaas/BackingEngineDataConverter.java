/*
 * Translates between Karaf JAAS BackingEngine principals and the application's User, Role and
 * Organisation types, with organisations represented as JAAS groups. All methods are static and
 * take the engine as a parameter, so the class holds no state. Public methods build a principal
 * from a name and pass it to private helpers, which query the engine and convert each principal
 * through UserFactory, RolesFactory or OrganisationFactory. The private helpers return empty
 * results for a null engine or principal. Public methods with an existence check call the engine
 * directly and throw UserNotFoundException or OrganisationNotFoundException. Lookups of the users
 * of a role or organisation scan all users, with one engine call per user.
 */
package de.solnotor.bpc.core.auth.jaas;

import de.solnotor.bpc.api.auth.Organisation;
import de.solnotor.bpc.api.auth.Role;
import de.solnotor.bpc.api.auth.User;
import de.solnotor.bpc.api.identityManagement.IdentityManagerException;
import de.solnotor.bpc.core.auth.OrganisationAlreadyExistsException;
import de.solnotor.bpc.core.auth.OrganisationFactory;
import de.solnotor.bpc.core.auth.OrganisationNotFoundException;
import de.solnotor.bpc.core.auth.RolesFactory;
import de.solnotor.bpc.core.auth.UserFactory;
import de.solnotor.bpc.core.auth.UserNotFoundException;

import java.security.Principal;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.karaf.jaas.boot.principal.GroupPrincipal;
import org.apache.karaf.jaas.boot.principal.RolePrincipal;
import org.apache.karaf.jaas.boot.principal.UserPrincipal;
import org.apache.karaf.jaas.modules.BackingEngine;

public class BackingEngineDataConverter {

    /**
     * Returns null rather than throwing when either argument is null or the engine knows no user
     * with that id.
     */
    public static User getUser (BackingEngine backingEngine, String userId ) {
        User result = null;
        if( backingEngine != null && userId != null ) {
            UserPrincipal userPrincipal = backingEngine.lookupUser(userId);
            if( userPrincipal != null ) {
                result = UserFactory.getUser(userPrincipal);
            }
        }

        return result;
    }

    /**
     * Never returns null. A null engine gives an empty list; otherwise the result has one User per
     * listed principal, in the order the engine lists them.
     */
    public static List<User> getUsers(BackingEngine backingEngine ){
        List<User> result = new ArrayList<>();
        if( backingEngine != null ) {
            List<UserPrincipal> userPrincipals = backingEngine.listUsers();
            for(UserPrincipal userPrincipal : userPrincipals) {
                result.add(
                        UserFactory.getUser(userPrincipal)
                );
            }
        }

        return result;
    }

    /**
     * Combines the roles held directly by users with the roles held by groups, so a role assigned
     * only to an organisation still appears.
     */
    public static Set<Role> getRoles(BackingEngine backingEngine) {
        Set<Role> result = new HashSet<>();

        if( backingEngine != null ) {
            result.addAll(
                    getRolesOfAllUsers( backingEngine )
            );

            result.addAll(
                    getRolesOfAllOrganisations( backingEngine )
            );
        }

        return result;
    }

    private static Set<Role> getRolesOfAllUsers(BackingEngine backingEngine) {
        Set<Role> result = new HashSet<>();

        if( backingEngine != null ) {
            List<UserPrincipal> userPrincipals = backingEngine.listUsers();
            for (UserPrincipal userPrincipal : userPrincipals) {
                result.addAll(
                        getRolesOfUser( backingEngine, userPrincipal )
                );
            }
        }

        return result;
    }

    /**
     * Uses only the keys of listGroups; the mapped string values are ignored.
     */
    private static Set<Role> getRolesOfAllOrganisations(BackingEngine backingEngine) {
        Set<Role> result = new HashSet<>();

        if( backingEngine != null ) {

            Map<GroupPrincipal,String> groupPrincipalStringMap = backingEngine.listGroups();
            for(GroupPrincipal groupPrincipal : groupPrincipalStringMap.keySet()) {
                result.addAll(
                        getRolesOfOrganisation( backingEngine, groupPrincipal)
                );
            }
        }

        return result;
    }

    /**
     * With checkIfUserExists false, an unknown id returns whatever roles the engine lists for a
     * new principal of that name instead of an error. The check needs a non-null engine, while
     * without it a null engine gives an empty set.
     */
    public static Set<Role> getUserRoles(BackingEngine backingEngine, String userId, boolean checkIfUserExists) throws IdentityManagerException {
        UserPrincipal userPrincipal = new UserPrincipal(userId);

        if( checkIfUserExists ) {
            List<UserPrincipal> userPrincipals = backingEngine.listUsers();

            // Membership depends on UserPrincipal equality between the newly built instance and
            // the listed ones.
            if (!userPrincipals.contains(userPrincipal)) {
                throw new UserNotFoundException(userId);
            }
        }

        return getRolesOfUser(backingEngine, userPrincipal );
    }

    public static Set<User> getUsersOfRole(BackingEngine backingEngine, String roleName ) throws IdentityManagerException {
        RolePrincipal rolePrincipal = new RolePrincipal(roleName);
        return getUsersOfRolePrincipal( backingEngine, rolePrincipal );
    }

    private static Set<Role> getRolesOfUser(BackingEngine backingEngine, UserPrincipal userPrincipal ) {
        return getRolesOfPrincipal(backingEngine, userPrincipal);
    }

    /**
     * Unlike getUserRoles, this method fetches the group list before testing the flag, so the
     * engine must be non-null even when checkIfOrgExists is false.
     */
    public static Set<Role> getRolesOfOrganisation(BackingEngine backingEngine, String groupName, boolean checkIfOrgExists) throws IdentityManagerException {
        Map<GroupPrincipal,String> groups = backingEngine.listGroups();

        GroupPrincipal groupPrincipal = new GroupPrincipal(groupName);

        if( checkIfOrgExists && !groups.containsKey(groupPrincipal) ) {
            throw new OrganisationNotFoundException(groupName);
        }

        return getRolesOfPrincipal(backingEngine, groupPrincipal);
    }

    private static Set<Role> getRolesOfOrganisation(BackingEngine backingEngine, GroupPrincipal groupPrincipal ) {
        return getRolesOfPrincipal(backingEngine, groupPrincipal);
    }

    /**
     * Shared by the user and group lookups, because listRoles accepts any Principal.
     */
    private static Set<Role> getRolesOfPrincipal(BackingEngine backingEngine, Principal principal ) {
        Set<Role> result = new HashSet<>();
        if( backingEngine != null && principal != null ) {
            List<RolePrincipal> rolePrincipals = backingEngine.listRoles( principal );
            result.addAll(
                    asRoles(rolePrincipals)
            );
        }

        return result;
    }

    /**
     * Asks the engine for each user's roles in turn, so the cost grows with the number of users.
     * Only the roles listRoles returns for the user itself are matched.
     */
    private static Set<User> getUsersOfRolePrincipal(BackingEngine backingEngine, RolePrincipal rolePrincipal) {
        Set<User> result = new HashSet<>();
        if( backingEngine != null && rolePrincipal != null ) {
            List<UserPrincipal> userPrincipals = backingEngine.listUsers();
            for(UserPrincipal userPrincipal : userPrincipals) {
                List<RolePrincipal> userRoles = backingEngine.listRoles(userPrincipal);
                if( userRoles.contains(rolePrincipal) ) {
                    result.add(
                            UserFactory.getUser(userPrincipal)
                    );
                }
            }
        }

        return result;
    }

    /**
     * Public so callers can convert raw RolePrincipal lists. A null list gives an empty set.
     */
    public static Set<Role> asRoles(List<RolePrincipal> rolePrincipals) {
        Set<Role> result = new HashSet<>();

        if( rolePrincipals != null ) {
            for (RolePrincipal rolePrincipal : rolePrincipals) {
                result.add(
                        RolesFactory.getRole(rolePrincipal)
                );
            }
        }
        return result;
    }

    public static Set<Organisation> getOrganisations(BackingEngine backingEngine) {
        Set<Organisation> result = new HashSet<>();

        if( backingEngine != null ) {
            Map<GroupPrincipal,String> groupPrincipalStringMap = backingEngine.listGroups();
            for(GroupPrincipal groupPrincipal : groupPrincipalStringMap.keySet()) {
                result.add(
                        OrganisationFactory.getOrganisation(groupPrincipal)
                );
            }
        }

        return result;
    }

    /**
     * Throws OrganisationAlreadyExistsException if a group with that name is already listed;
     * otherwise createGroup is called with the name.
     */
    public static void addOrganisation(BackingEngine backingEngine, String orgName) throws IdentityManagerException {

        GroupPrincipal groupPrincipal = new GroupPrincipal(orgName);

        // check organisation not exists
        Map<GroupPrincipal,String> groupPrincipalMap = backingEngine.listGroups();
        if( groupPrincipalMap.containsKey(groupPrincipal) ) {
            throw new OrganisationAlreadyExistsException(orgName);
        }

        backingEngine.createGroup(orgName);
    }

    /**
     * Removes the group by detaching it from users, because deleteGroup takes a user name and a
     * group name. Throws OrganisationNotFoundException if the group is not listed.
     */
    public static void deleteOrganisation(BackingEngine backingEngine, String orgName) throws IdentityManagerException {
        GroupPrincipal groupPrincipal = new GroupPrincipal(orgName);

        // check organisation exists
        Map<GroupPrincipal,String> groupPrincipalMap = backingEngine.listGroups();
        if( !groupPrincipalMap.containsKey(groupPrincipal) ) {
            throw new OrganisationNotFoundException(orgName);
        }

        // Records whether any user held the group, which decides whether the fallback call below
        // runs.
        boolean hasUsers = false;
        List<UserPrincipal> users = backingEngine.listUsers();

        for(UserPrincipal userPrincipal : users) {
            List<GroupPrincipal> groups = backingEngine.listGroups( userPrincipal );
            if( groups.contains( groupPrincipal ) ) {
                // Detaches the group from each member in turn, so a group with three members gets
                // three deleteGroup calls.
                backingEngine.deleteGroup( userPrincipal.getName(), orgName );
                hasUsers = true;
            }
        }

        // only use the first user if not already deleted by another user
        if( !hasUsers && !users.isEmpty() ) {
            // Reached when the group exists but no user holds it: the request goes through the
            // first listed user so the engine still receives a delete. With no users at all,
            // nothing is deleted.
            backingEngine.deleteGroup( users.get(0).getName(), orgName);
        }
    }

    /**
     * Uses the same check pattern as getUserRoles. Without the check, an unknown id returns
     * whatever groups the engine lists for a principal of that name.
     */
    public static Set<Organisation> getUserOrganisations(BackingEngine backingEngine, String userId, boolean checkIfUserExists) throws IdentityManagerException {
        UserPrincipal userPrincipal = new UserPrincipal(userId);

        if( checkIfUserExists ) {
            List<UserPrincipal> userPrincipals = backingEngine.listUsers();

            if (!userPrincipals.contains(userPrincipal)) {
                throw new UserNotFoundException(userId);
            }
        }

        return getOrganisationsOfUser(backingEngine, userPrincipal );
    }

    /**
     * Returns only the groups the engine lists for the user itself.
     */
    private static Set<Organisation> getOrganisationsOfUser(BackingEngine backingEngine, UserPrincipal userPrincipal ) {
        Set<Organisation> result = new HashSet<>();
        if( backingEngine != null && userPrincipal != null ) {
            List<GroupPrincipal> groupPrincipals = backingEngine.listGroups( userPrincipal );
            for(GroupPrincipal groupPrincipal : groupPrincipals )
                result.add(
                        OrganisationFactory.getOrganisation(groupPrincipal)
                );
        }

        return result;
    }

    /**
     * Does not check that the organisation exists. The result is simply the set of users whose
     * group lists contain it.
     */
    public static Set<User> getUsersOfOrganisation(BackingEngine backingEngine, String orgName) throws IdentityManagerException {
        GroupPrincipal groupPrincipal = new GroupPrincipal(orgName);
        return getUsersOfGroupPrincipal( backingEngine, groupPrincipal );
    }

    /**
     * Uses the same per-user scan as getUsersOfRolePrincipal, matching on GroupPrincipal equality.
     */
    private static Set<User> getUsersOfGroupPrincipal(BackingEngine backingEngine, GroupPrincipal groupPrincipal) {
        Set<User> result = new HashSet<>();
        if( backingEngine != null && groupPrincipal != null ) {
            List<UserPrincipal> userPrincipals = backingEngine.listUsers();
            for(UserPrincipal userPrincipal : userPrincipals) {
                List<GroupPrincipal> userGroups = backingEngine.listGroups(userPrincipal);
                if( userGroups.contains(groupPrincipal) ) {
                    result.add(
                            UserFactory.getUser(userPrincipal)
                    );
                }
            }
        }

        return result;
    }
}
