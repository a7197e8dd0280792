/*
 * Connects the program's identity-management interface to a Keycloak server, on top of an OIDC
 * login provider. Each public operation first resolves a discovery URL; for API-key sessions that
 * hold an admin role, it also places a client-credentials access token into the session. It then
 * calls KeycloakAdminApi and maps the returned records to users, roles and organisations through
 * the shared factories. The client token is fetched during construction and renewed by a
 * one-thread scheduler that re-arms itself shortly before expiry or retries after a failure;
 * destroy stops that scheduler. Rights are not kept in Keycloak and are passed to an inherited
 * fallback handler when one is set. Failures are logged and reach callers as
 * IdentityManagerException.
 */
package de.solnotor.bpc.core.auth.keycloak;

import com.nimbusds.oauth2.sdk.ClientCredentialsGrant;
import com.nimbusds.oauth2.sdk.token.AccessToken;
import com.nimbusds.openid.connect.sdk.OIDCTokenResponse;
import com.nimbusds.openid.connect.sdk.OIDCTokenResponseParser;
import com.nimbusds.openid.connect.sdk.op.OIDCProviderMetadata;

import de.solnotor.bpc.api.auth.Organisation;
import de.solnotor.bpc.api.auth.Right;
import de.solnotor.bpc.api.auth.Role;
import de.solnotor.bpc.api.auth.User;
import de.solnotor.bpc.api.auth.UserSession;
import de.solnotor.bpc.api.exception.IdentityProviderException;
import de.solnotor.bpc.api.exception.ModuleInstanceNotFoundException;
import de.solnotor.bpc.api.exception.ModuleNotFoundException;
import de.solnotor.bpc.api.exception.ServiceNotFoundException;
import de.solnotor.bpc.api.identityManagement.DetailedOrganisation;
import de.solnotor.bpc.api.identityManagement.IdentityManager;
import de.solnotor.bpc.api.identityManagement.IdentityManagerException;
import de.solnotor.bpc.api.identityManagement.IdentityManagerUnsupportedOperationException;
import de.solnotor.bpc.core.CoreModule;
import de.solnotor.bpc.core.apikey.APIKeySession;
import de.solnotor.bpc.core.auth.IdentityProviderConfiguration;
import de.solnotor.bpc.core.auth.OrganisationFactory;
import de.solnotor.bpc.core.auth.RoleNotFoundException;
import de.solnotor.bpc.core.auth.RolesFactory;
import de.solnotor.bpc.core.auth.UserFactory;
import de.solnotor.bpc.core.auth.UserNotFoundException;
import de.solnotor.bpc.core.auth.keycloak.dtos.KeycloakClientRoleMappingDto;
import de.solnotor.bpc.core.auth.keycloak.dtos.KeycloakGroupDto;
import de.solnotor.bpc.core.auth.keycloak.dtos.KeycloakRoleDto;
import de.solnotor.bpc.core.auth.keycloak.dtos.KeycloakRoleMappingDto;
import de.solnotor.bpc.core.auth.keycloak.dtos.KeycloakUserDto;
import de.solnotor.bpc.core.auth.oidc.OidcIdentityProvider;
import de.solnotor.bpc.core.exception.CoreErrorCode;
import de.solnotor.bpc.core.utils.RestWebServiceClientFactory;
import de.solnotor.bpc.core.utils.RestWebServiceClientInitException;
import de.solnotor.bpc.util.JsonUtil;
import de.solnotor.bpc.util.ListUtil;
import de.solnotor.bpc.util.MapUtil;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.client.Client;
import javax.ws.rs.client.Entity;
import javax.ws.rs.client.WebTarget;
import javax.ws.rs.core.Form;
import javax.ws.rs.core.Response;

import net.minidev.json.JSONObject;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.osgi.framework.BundleContext;

/**
 * Keycloak-backed identity manager. Request-scoped calls carry the caller's session and HTTP
 * request, so the admin API is reached with that session's token unless an API-key session gets
 * the shared client token instead. Instance state is limited to the client credentials, the shared
 * client token with its discovery URL, and the renewal scheduler.
 */
public class KeycloakIdentityProvider extends OidcIdentityProvider implements IdentityManager {

    private static final Logger LOGGER = LogManager.getLogger(KeycloakIdentityProvider.class);

    public static final String CONFIG_KEY = "keycloak";

    /**
     * Client id from the identity provider configuration. It selects which client's roles are read
     * and written, fills the token-exchange form, and is placed in the self-service URLs.
     */
    private final String clientId;
    /**
     * Client secret sent only in the token-exchange form of impersonateUser.
     */
    private final String clientSecret;
    /**
     * Token obtained with the client-credentials grant. It is written by the scheduler thread and
     * read by request threads, hence volatile. While it is null, API-key sessions are never given
     * a token.
     */
    private volatile AccessToken clientAccessToken;
    /**
     * Discovery URL of the provider that issued clientAccessToken. It is returned to API-key
     * callers so that their admin calls go to the same provider that issued the token.
     */
    private volatile String oidcDiscoveryUrlForClientAccessToken;
    /**
     * Single daemon thread that runs fetchAccessTokenForClient. It is created during construction,
     * while the token is still null. It is shut down when the first fetch fails or when destroy
     * runs.
     */
    private ScheduledExecutorService scheduler;

    /**
     * Assigns both final credential fields before starting the token setup. A failed first token
     * fetch is only logged inside initClientAccessToken, so construction still succeeds; the
     * instance then serves user sessions but not API-key sessions.
     */
    public KeycloakIdentityProvider(BundleContext bundleContext, IdentityProviderConfiguration config, int sessionExpirationMinutes) throws URISyntaxException, IdentityProviderException, IllegalArgumentException {
        super(bundleContext, config, sessionExpirationMinutes);

        this.clientId = config.getOidcClientId();
        this.clientSecret = config.getOidcClientSecret();

        initClientAccessToken();
    }


    /**
     * Stops the renewal chain before the superclass releases its own resources. shutdownNow
     * discards pending scheduled fetches and interrupts a fetch in progress. The null check covers
     * an instance whose scheduler was never created.
     */
    @Override
    public void destroy() {
        LOGGER.info("destroy");
        if (scheduler != null) {
            if (!scheduler.isShutdown()) {
                scheduler.shutdownNow();
            }
        }
        super.destroy();
    }


    /**
     * Looks up the user by user name, not by Keycloak's internal id. If there is no match, the
     * method throws UserNotFoundException from inside the try, so the not-found case is logged by
     * the same handlers as any other failure.
     */
    @Override
    public de.solnotor.bpc.api.auth.User getUser(UserSession requestingUserSession, HttpServletRequest request, String userId) throws IdentityManagerException {
        String discoveryUrl;
        try {
            discoveryUrl = getDiscoveryUrlAndAddClientAccessTokenIfNecessary(requestingUserSession, request);
            KeycloakUserDto user = KeycloakAdminApi.getUserByUserName(discoveryUrl, requestingUserSession, userId);
            if (user == null) {
                throw new UserNotFoundException(userId);
            }
            return getUser(user);
        } catch (IdentityManagerException ex) {
            LOGGER.error("Failed to get the user '{}'.", userId, ex);
            throw ex;
        } catch (Exception ex) {
            LOGGER.error("Failed to get the user '{}'.", userId, ex);
            throw new IdentityManagerException(CoreErrorCode.IDENTITY_PROVIDER_CONFIG, "CORE_ERROR_IDENTITY_PROVIDER_GET_USER", MapUtil.mapOf("user", userId), ex);
        }
    }


    /**
     * The strategy is chosen from a JVM system property read on each call, so changing the
     * property affects later calls without a restart.
     */
    @Override
    public List<de.solnotor.bpc.api.auth.User> getUsers(UserSession requestingUserSession, HttpServletRequest request) throws IdentityManagerException {
        LOGGER.info("getUsers requestingUserSession={}, request={}", requestingUserSession, request);
        try {
            // Boolean.parseBoolean treats anything other than a case-insensitive "true", including
            // a missing property, as false. Pagination is therefore the default.
            boolean fetchAllKeycloakUsersWithOneCall = Boolean.parseBoolean(System.getProperty("bpc.fetch.all.keycloak.users.with.one.call", "false"));

            if (fetchAllKeycloakUsersWithOneCall) {
                return getAllUsersWithOneCall(requestingUserSession, request);
            } else {
                return getAllUsersByUsingPagination(requestingUserSession, request);
            }

        } catch (IdentityManagerException ex) {
            LOGGER.error("Failed to get the users.", ex);
            throw ex;
        } catch (Exception ex) {
            LOGGER.error("Failed to get the users.", ex);
            throw new IdentityManagerException(CoreErrorCode.IDENTITY_PROVIDER_CONFIG, "CORE_ERROR_IDENTITY_PROVIDER_GET_USERS", ex);
        }
    }

    /**
     * Fetches every user in one admin-API request and maps each one with getUser(KeycloakUserDto).
     */
    private List<User> getAllUsersWithOneCall(UserSession requestingUserSession, HttpServletRequest request) throws KeycloakException, IOException, ExecutionException, InterruptedException, RestWebServiceClientInitException, TimeoutException, IdentityProviderException {
        LOGGER.debug("getAllUsersWithOneCall requestingUserSession={}, request={}", requestingUserSession, request);
        String discoveryUrl = getDiscoveryUrlAndAddClientAccessTokenIfNecessary(requestingUserSession, request);
        List<User> result = new ArrayList<>();
        List<KeycloakUserDto> users = KeycloakAdminApi.getUsers(discoveryUrl, requestingUserSession);

        // A null reply gives an empty list instead of an error.
        if (users != null) {
            for (KeycloakUserDto user : users) {
                result.add(getUser(user));
            }
        }

        return result;
    }


    /**
     * Pages through the users with offset and limit until a page comes back short or empty. The
     * result keeps the order in which the server returned the pages.
     */
    private List<User> getAllUsersByUsingPagination(UserSession requestingUserSession, HttpServletRequest request) throws KeycloakException, IOException, ExecutionException, InterruptedException, RestWebServiceClientInitException, TimeoutException, IdentityProviderException {
        LOGGER.debug("getAllUsersByUsingPagination requestingUserSession={}, request={}", requestingUserSession, request);
        String discoveryUrl = getDiscoveryUrlAndAddClientAccessTokenIfNecessary(requestingUserSession, request);
        List<User> result = new ArrayList<>();

        boolean receivedAllUsers = false;
        int offset = 0;
        // The page size comes from a system property and defaults to 250. A non-numeric value
        // throws NumberFormatException here; getUsers catches it and wraps it into an
        // IdentityManagerException.
        int limit = Integer.parseInt(System.getProperty("bpc.fetch.all.keycloak.users.limit", "250"));

        // Example with limit 250 and 600 users: offsets 0 and 250 each return 250 users, and
        // offset 500 returns 100, which is below the limit and stops the loop. With exactly 500
        // users, a third request at offset 500 returns nothing and ends the loop.
        do {
            List<KeycloakUserDto> users = KeycloakAdminApi.getUsers(discoveryUrl, requestingUserSession, offset, limit);

            if (users != null && !users.isEmpty()) {
                for (KeycloakUserDto user : users) {
                    result.add(getUser(user));
                }
                // The offset moves only after a page that contained users. An empty reply
                // therefore never advances it and ends the loop on the check below.
                offset += limit;
            }

            // A null reply, an empty reply or a short page all mean the last page has been read.
            if (users == null || users.isEmpty() || users.size() < limit) {
                receivedAllUsers = true;
            }
        } while (!receivedAllUsers);

        return result;
    }


    /**
     * Flattens a group tree depth-first into one set of organisations, adding each group before
     * its subgroups. The parent argument is passed down but getOrganisation does not use it, so
     * only group names reach the result. A null list adds nothing.
     */
    private void addKeycloakGroupsAsOrganisations(Set<Organisation> result, List<KeycloakGroupDto> groups, KeycloakGroupDto keycloakGroup) {
        if (groups != null) {
            for (KeycloakGroupDto group : groups) {
                result.add(getOrganisation(group, keycloakGroup));

                // Recursion depth equals the depth of the group tree.
                if (group.getSubGroups() != null) {
                    addKeycloakGroupsAsOrganisations(result, group.getSubGroups(), group);
                }
            }
        }
    }


    /**
     * Returns all groups, including nested ones, as one flat set. The flag that limits the listing
     * to groups specific to this program is read from the current core configuration on every
     * call.
     */
    @Override
    public Set<Organisation> getOrganisations(UserSession requestingUserSession, HttpServletRequest request) throws IdentityManagerException {
        LOGGER.info("getOrganisations requestingUserSession={}, request={}", requestingUserSession, request);
        Set<Organisation> result = new HashSet<>();
        try {
            IdentityProviderConfiguration config = getCurrentIdpConfig();
            boolean listOnlyBpcGroups = config.isShowOnlyBpcGroupsEnabled();
            String discoveryUrl = getDiscoveryUrlAndAddClientAccessTokenIfNecessary(requestingUserSession, request);
            List<KeycloakGroupDto> groups = KeycloakAdminApi.getGroups(discoveryUrl, requestingUserSession, listOnlyBpcGroups);
            addKeycloakGroupsAsOrganisations(result, groups, null);
            return result;
        } catch (IdentityManagerException ex) {
            LOGGER.error("Failed to get the organisations.", ex);
            throw ex;
        } catch (Exception ex) {
            LOGGER.error("Failed to get the organisations.", ex);
            throw new IdentityManagerException(CoreErrorCode.IDENTITY_PROVIDER_CONFIG, "CORE_ERROR_IDENTITY_PROVIDER_GET_ORGANISATIONS", ex);
        }
    }

    /**
     * Unlike getOrganisations, it keeps the hierarchy: the set holds one entry per group returned
     * by the admin API, and subgroups are nested as children of those entries.
     */
    @Override
    public Set<DetailedOrganisation> getOrganisationsDetailed(UserSession requestingUserSession, HttpServletRequest request) throws IdentityManagerException {
        LOGGER.info("getOrganisationsDetailed requestingUserSession={}, request={}", requestingUserSession, request);
        Set<DetailedOrganisation> result = new HashSet<>();
        try {
            IdentityProviderConfiguration config = getCurrentIdpConfig();
            boolean listOnlyBpcGroups = config.isShowOnlyBpcGroupsEnabled();
            String discoveryUrl = getDiscoveryUrlAndAddClientAccessTokenIfNecessary(requestingUserSession, request);
            List<KeycloakGroupDto> groups = KeycloakAdminApi.getGroups(discoveryUrl, requestingUserSession, listOnlyBpcGroups);
            for (KeycloakGroupDto group : groups) {
                result.add(getDetailedOrganisation(group));
            }
            return result;
        } catch (IdentityManagerException ex) {
            LOGGER.error("Failed to get the detailed organisations.", ex);
            throw ex;
        } catch (Exception ex) {
            LOGGER.error("Failed to get the detailed organisations.", ex);
            throw new IdentityManagerException(CoreErrorCode.IDENTITY_PROVIDER_CONFIG, "CORE_ERROR_IDENTITY_PROVIDER_GET_ORGANISATIONS", ex);
        }
    }

    /**
     * Builds the DetailedOrganisation tree recursively by name. A null or empty subgroup list
     * gives a leaf with an empty child list.
     */
    private DetailedOrganisation getDetailedOrganisation(KeycloakGroupDto group) {
        List<DetailedOrganisation> children = new ArrayList<>();
        if (group.getSubGroups() != null && !group.getSubGroups().isEmpty()) {
            for (KeycloakGroupDto subGroup : group.getSubGroups()) {
                children.add(getDetailedOrganisation(subGroup));
            }
        }
        return new DetailedOrganisation(group.getName(), children);
    }


    /**
     * Collects realm roles and this client's roles into one set. Each source is fetched in its own
     * try block, so a failure in one still lets the other contribute. The method fails only when
     * both sources fail.
     */
    @Override
    public Set<Role> getRoles(UserSession requestingUserSession, HttpServletRequest request) throws IdentityManagerException {
        LOGGER.info("getRoles requestingUserSession={}, request={}", requestingUserSession, request);
        KeycloakRolesCollector rolesCollector = new KeycloakRolesCollector();
        Exception realmRolesException = null;
        Exception clientRolesException = null;

        // Each block resolves the discovery URL on its own, so an error while resolving it counts
        // against that block only.
        try {
            String discoveryUrl = getDiscoveryUrlAndAddClientAccessTokenIfNecessary(requestingUserSession, request);
            List<KeycloakRoleDto> realmRoles = KeycloakAdminApi.getRealmRoles(discoveryUrl, requestingUserSession);
            rolesCollector.addFromKeycloakResponse(realmRoles);
        } catch (IdentityManagerException ex) {
            LOGGER.error("Failed to get the realm-roles.", ex);
            realmRolesException = ex;
        } catch (Exception ex) {
            LOGGER.error("Failed to get the realm-roles.", ex);
            realmRolesException = new IdentityManagerException(CoreErrorCode.IDENTITY_PROVIDER_CONFIG, "CORE_ERROR_IDENTITY_PROVIDER_GET_ROLES", ex);
        }

        try {
            String discoveryUrl = getDiscoveryUrlAndAddClientAccessTokenIfNecessary(requestingUserSession, request);
            List<KeycloakRoleDto> clientRoles = KeycloakAdminApi.getClientRoles(discoveryUrl, requestingUserSession, this.clientId);
            rolesCollector.addFromKeycloakResponse(clientRoles);
        } catch (IdentityManagerException ex) {
            LOGGER.error("Failed to get the roles.", ex);
            clientRolesException = ex;
        } catch (Exception ex) {
            LOGGER.error("Failed to get the roles.", ex);
            clientRolesException = new IdentityManagerException(CoreErrorCode.IDENTITY_PROVIDER_CONFIG, "CORE_ERROR_IDENTITY_PROVIDER_GET_ROLES", ex);
        }

        // Three outcomes: both succeed and all roles are returned; exactly one fails and the other
        // source's roles are returned; both fail and the realm-role exception is thrown.
        if (realmRolesException == null || clientRolesException == null) { // error, if both fail
            return rolesCollector.asSet();
        } else {
            // Both variables are only ever assigned IdentityManagerException instances, so the
            // cast holds. When both fail, the realm failure is thrown.
            throw (IdentityManagerException) (realmRolesException != null ? realmRolesException : clientRolesException);
        }
    }


    /**
     * Keycloak holds no rights here. The inherited fallback handler answers if it is set;
     * otherwise an unsupported-operation exception tells the caller the feature is unavailable.
     */
    @Override
    public Set<Right> getRights(UserSession requestingUserSession, HttpServletRequest request) throws IdentityManagerException {
        LOGGER.info("getRights requestingUserSession={}, request={}", requestingUserSession, request);
        if (unsupportedIdentityProviderOperationsFallbackHandler != null) {
            return unsupportedIdentityProviderOperationsFallbackHandler.getRights();
        }
        throw new IdentityManagerUnsupportedOperationException("CORE_ERROR_IDENTITY_PROVIDER_GET_RIGHTS_UNSUPPORTED");
    }

    /**
     * Flattens the user's groups and their subgroups in the same way as getOrganisations. The set
     * is returned after the try block, so it is only reached when no exception occurred.
     */
    @Override
    public Set<Organisation> getUserOrganisations(UserSession requestingUserSession, HttpServletRequest request, String userId) throws IdentityManagerException {
        LOGGER.info("getUserOrganisations requestingUserSession={}, request={}, userId={}", requestingUserSession, request, userId);
        Set<Organisation> result = new HashSet<>();
        try {
            IdentityProviderConfiguration config = getCurrentIdpConfig();
            boolean listOnlyBpcGroups = config.isShowOnlyBpcGroupsEnabled();
            String discoveryUrl = getDiscoveryUrlAndAddClientAccessTokenIfNecessary(requestingUserSession, request);
            List<KeycloakGroupDto> userGroups = KeycloakAdminApi.getUserGroups(discoveryUrl, requestingUserSession, userId, listOnlyBpcGroups);
            addKeycloakGroupsAsOrganisations(result, userGroups, null);
        } catch (IdentityManagerException ex) {
            LOGGER.error("Failed to get the user groups of user '{}'.", userId, ex);
            throw ex;
        } catch (Exception ex) {
            LOGGER.error("Failed to get the user groups of user '{}'.", userId, ex);
            throw new IdentityManagerException(CoreErrorCode.IDENTITY_PROVIDER_CONFIG, "CORE_ERROR_IDENTITY_PROVIDER_GET_USER_ORGANISATIONS", MapUtil.mapOf("user", userId), ex);
        }
        return result;
    }

    /**
     * Resolves the group by name, honouring the group-listing flag, and maps each member to a
     * User. The wrapped error carries the original exception message as a parameter instead of the
     * organisation name.
     */
    @Override
    public List<de.solnotor.bpc.api.auth.User> getOrganisationUsers(UserSession requestingUserSession, HttpServletRequest request, String orgName) throws IdentityManagerException {
        try {
            IdentityProviderConfiguration config = getCurrentIdpConfig();
            boolean listOnlyBpcGroups = config.isShowOnlyBpcGroupsEnabled();
            String discoveryUrl = getDiscoveryUrlAndAddClientAccessTokenIfNecessary(requestingUserSession, request);
            List<KeycloakUserDto> keycloakUsers = KeycloakAdminApi.getGroupUsers(discoveryUrl, requestingUserSession, orgName, listOnlyBpcGroups);
            return keycloakUsers.stream().map(this::getUser).toList();
        } catch (IdentityManagerException ex) {
            LOGGER.error("Failed to get the users of the organisation '{}'.", orgName, ex);
            throw ex;
        } catch (Exception ex) {
            LOGGER.error("Failed to get the users of the organisation '{}'.", orgName, ex);
            throw new IdentityManagerException(CoreErrorCode.IDENTITY_PROVIDER_CONFIG, "CORE_ERROR_IDENTITY_PROVIDER_GET_ORGANISATION_USERS", MapUtil.mapOf("error", ex.getMessage()), ex);
        }
    }

    /**
     * Fetches the users of a role, resolved against this client's id, and maps them with
     * getUser(KeycloakUserDto).
     */
    @Override
    public List<de.solnotor.bpc.api.auth.User> getRoleUsers(UserSession requestingUserSession, HttpServletRequest request, String roleName) throws IdentityManagerException {
        try {
            String discoveryUrl = getDiscoveryUrlAndAddClientAccessTokenIfNecessary(requestingUserSession, request);
            return KeycloakAdminApi.getRoleUsers(discoveryUrl, requestingUserSession, this.clientId, roleName).stream().map(this::getUser).toList();
        } catch (IdentityManagerException ex) {
            LOGGER.error("Failed to get the users of the role '{}'.", roleName, ex);
            throw ex;
        } catch (Exception ex) {
            LOGGER.error("Failed to get the users of the role '{}'.", roleName, ex);
            throw new IdentityManagerException(CoreErrorCode.IDENTITY_PROVIDER_CONFIG, "CORE_ERROR_IDENTITY_PROVIDER_GET_ROLE_USERS", MapUtil.mapOf("error", ex.getMessage()), ex);
        }
    }

    /**
     * Returns the user's roles from both the realm and this client, passing true to both lookups
     * where getUserDirectRoles passes false. Duplicate names collapse in the collector's set.
     */
    @Override
    public Set<Role> getUserRoles(UserSession requestingUserSession, HttpServletRequest request, String userId) throws IdentityManagerException {
        LOGGER.info("getUserRoles requestingUserSession={}, request={}, userId={}", requestingUserSession, request, userId);

        try {
            String discoveryUrl = getDiscoveryUrlAndAddClientAccessTokenIfNecessary(requestingUserSession, request);
            KeycloakRolesCollector rolesCollector = new KeycloakRolesCollector();

            List<KeycloakRoleDto> userRealmRoles = KeycloakAdminApi.getUserRealmRoles(discoveryUrl, requestingUserSession, userId, true);
            rolesCollector.addFromKeycloakResponse(userRealmRoles);

            List<KeycloakRoleDto> userClientRoles = KeycloakAdminApi.getUserClientRoles(discoveryUrl, requestingUserSession, userId, this.clientId, true);
            rolesCollector.addFromKeycloakResponse(userClientRoles);

            return rolesCollector.asSet();

        } catch (IdentityManagerException ex) {
            LOGGER.error("Failed to get the roles of the user '{}'.", userId, ex);
            throw ex;
        } catch (Exception ex) {
            LOGGER.error("Failed to get the roles of the user '{}'.", userId, ex);
            throw new IdentityManagerException(CoreErrorCode.IDENTITY_PROVIDER_CONFIG, "CORE_ERROR_IDENTITY_PROVIDER_GET_USER_ROLES", MapUtil.mapOf("user", userId), ex);
        }
    }

    /**
     * Tells callers that getUserRoles and getUserDirectRoles can return different sets for the
     * same user.
     */
    @Override
    public boolean supportsIndirectRoles() {
        return true;
    }

    /**
     * Same two lookups as getUserRoles with the flag set to false; the local variable names call
     * these the non-composite roles.
     */
    @Override
    public Set<Role> getUserDirectRoles(UserSession requestingUserSession, HttpServletRequest request, String userId) throws IdentityManagerException {
        LOGGER.info("getUserDirectRoles requestingUserSession={}, request={}, userId={}", requestingUserSession, request, userId);

        try {
            String discoveryUrl = getDiscoveryUrlAndAddClientAccessTokenIfNecessary(requestingUserSession, request);
            KeycloakRolesCollector rolesCollector = new KeycloakRolesCollector();

            List<KeycloakRoleDto> nonCompositeUserRealmRoles = KeycloakAdminApi.getUserRealmRoles(discoveryUrl, requestingUserSession, userId, false);
            rolesCollector.addFromKeycloakResponse(nonCompositeUserRealmRoles);

            List<KeycloakRoleDto> nonCompositeUserClientRoles = KeycloakAdminApi.getUserClientRoles(discoveryUrl, requestingUserSession, userId, this.clientId, false);
            rolesCollector.addFromKeycloakResponse(nonCompositeUserClientRoles);

            return rolesCollector.asSet();

        } catch (IdentityManagerException ex) {
            LOGGER.error("Failed to get the direct roles of the user '{}'.", userId, ex);
            throw ex;
        } catch (Exception ex) {
            LOGGER.error("Failed to get the direct roles of the user '{}'.", userId, ex);
            throw new IdentityManagerException(CoreErrorCode.IDENTITY_PROVIDER_CONFIG, "CORE_ERROR_IDENTITY_PROVIDER_GET_USER_ROLES", MapUtil.mapOf("user", userId), ex);
        }
    }

    /**
     * Rights for a single user come only from the fallback handler; without one, the operation is
     * unsupported.
     */
    @Override
    public Set<Right> getUserRights(UserSession requestingUserSession, HttpServletRequest request, String userId) throws IdentityManagerException {
        LOGGER.info("getUserRights requestingUserSession={}, request={}, userId={}", requestingUserSession, request, userId);
        if (unsupportedIdentityProviderOperationsFallbackHandler != null) {
            return unsupportedIdentityProviderOperationsFallbackHandler.getUserRights(userId);
        }
        throw new IdentityManagerUnsupportedOperationException("CORE_ERROR_IDENTITY_PROVIDER_GET_RIGHTS_UNSUPPORTED");
    }

    /**
     * Unlike getRights, a missing fallback handler here yields an empty list, not an exception.
     * With a handler, the whole user list is loaded through getUsers, which may page through every
     * user, and then filtered.
     */
    @Override
    public List<de.solnotor.bpc.api.auth.User> getRightUsers(UserSession requestingUserSession, HttpServletRequest request, String rightName) throws IdentityManagerException {
        LOGGER.info("getRightUsers requestingUserSession={}, request={}, rightName={}", requestingUserSession, request, rightName);
        try {
            List<de.solnotor.bpc.api.auth.User> users = new ArrayList<>();
            if (getUnsupportedIdentityProviderOperationsFallbackHandler() != null) {
                Set<String> rightUsers = getUnsupportedIdentityProviderOperationsFallbackHandler().getRightUserIds(rightName);
                List<de.solnotor.bpc.api.auth.User> allUsers = getUsers(requestingUserSession, request);
                // Matches by getId. getUser(KeycloakUserDto) passes the Keycloak user name as both
                // of the first two factory arguments, so the handler's ids are compared with user
                // names.
                allUsers.stream().filter(u -> rightUsers.contains(u.getId())).forEach(users::add);
            }
            return users;
        } catch (IdentityManagerException ex) {
            LOGGER.error("Failed to get the users with the right '{}'.", rightName, ex);
            throw ex;
        } catch (Exception ex) {
            LOGGER.error("Failed to get the users with the right '{}'.", rightName, ex);
            throw new IdentityManagerException(CoreErrorCode.IM_EXCEPTION, "CORE_ERROR_IDENTITY_PROVIDER_GET_RIGHT_USERS", MapUtil.mapOf("right", rightName), ex);
        }
    }

    /**
     * Looks the role up among realm roles first and falls back to this client's roles, returning
     * the roles mapped onto the role that is found. A name found in neither place ends in
     * RoleNotFoundException.
     */
    @Override
    public Set<Role> getRoleMappedRoles(UserSession requestingUserSession, HttpServletRequest request, String roleName) throws IdentityManagerException {
        LOGGER.info("getRoleMappedRoles requestingUserSession={}, request={}, roleName={}", requestingUserSession, request, roleName);
        try {
            String discoveryUrl = getDiscoveryUrlAndAddClientAccessTokenIfNecessary(requestingUserSession, request);
            KeycloakRolesCollector rolesCollector = new KeycloakRolesCollector();
            try {
                // The returned role is not used. The call acts as an existence check that throws
                // RoleNotFoundException, which moves the lookup to the client roles.
                KeycloakAdminApi.getRealmRoleByName(discoveryUrl, requestingUserSession, roleName);
                List<KeycloakRoleDto> composites = KeycloakAdminApi.getRealmRoleMappedRoles(discoveryUrl, requestingUserSession, roleName);
                rolesCollector.addFromKeycloakResponse(composites);
                return rolesCollector.asSet();
            } catch (RoleNotFoundException e) {
                try {
                    // The same existence check, this time against this client's roles.
                    KeycloakAdminApi.getClientRoleByName(discoveryUrl, requestingUserSession, this.clientId, roleName);
                    List<KeycloakRoleDto> composites = KeycloakAdminApi.getClientRoleMappedRoles(discoveryUrl, requestingUserSession, this.clientId, roleName);
                    rolesCollector.addFromKeycloakResponse(composites);
                    return rolesCollector.asSet();
                } catch (RoleNotFoundException e1) {
                    // roleName not found in realm and client roles
                    throw new RoleNotFoundException(roleName);
                }
            }
        } catch (IdentityManagerException ex) {
            LOGGER.error("Failed to get the mapped-roles for role '{}'.", roleName, ex);
            throw ex;
        } catch (Exception ex) {
            LOGGER.error("Failed to get the mapped-roles for role '{}'.", roleName, ex);
            throw new IdentityManagerException(CoreErrorCode.IDENTITY_PROVIDER_CONFIG, "CORE_ERROR_IDENTITY_PROVIDER_GET_ROLE_MAPPED_ROLES", MapUtil.mapOf("role", roleName), ex);
        }
    }

    /**
     * Resolves the group by name and reads its role mappings. The result is the group's realm
     * roles plus its mapped roles for every client, and each role is reduced to its name.
     */
    @Override
    public Set<Role> getOrganisationRoles(UserSession requestingUserSession, HttpServletRequest request, String orgName) throws IdentityManagerException {
        LOGGER.info("getOrganisationRoles requestingUserSession={}, request={}, orgName={}", requestingUserSession, request, orgName);
        try {
            IdentityProviderConfiguration config = getCurrentIdpConfig();
            boolean listOnlyBpcGroups = config.isShowOnlyBpcGroupsEnabled();
            String discoveryUrl = getDiscoveryUrlAndAddClientAccessTokenIfNecessary(requestingUserSession, request);
            KeycloakGroupDto group = KeycloakAdminApi.getGroupByGroupName(discoveryUrl, requestingUserSession, orgName, listOnlyBpcGroups);
            // group is used without a null check, so a lookup that returns nothing surfaces as an
            // exception and is wrapped by the generic handler below.
            KeycloakRoleMappingDto roleMappings = KeycloakAdminApi.getRoleMappingsOfGroup(discoveryUrl, requestingUserSession, group.getId());
            Set<Role> roles = new HashSet<>();
            if (roleMappings.realmMappings() != null) {
                for (KeycloakRoleDto roleDto : roleMappings.realmMappings()) {
                    roles.add(RolesFactory.getRole(roleDto.name()));
                }
            }
            if (roleMappings.clientMappings() != null) {
                // Iterates every client entry in the mapping, not only the entry for clientId, so
                // roles of other clients are included as well.
                for (KeycloakClientRoleMappingDto clientMapping : roleMappings.clientMappings().values()) {
                    if (clientMapping.mappings() == null) {
                        continue;
                    }
                    for (KeycloakRoleDto roleDto : clientMapping.mappings()) {
                        roles.add(RolesFactory.getRole(roleDto.name()));
                    }
                }
            }
            return roles;
        } catch (IdentityManagerException ex) {
            LOGGER.error("Failed to get the organisation-roles of '{}'.", orgName, ex);
            throw ex;
        } catch (Exception ex) {
            LOGGER.error("Failed to get the organisation-roles of '{}'.", orgName, ex);
            throw new IdentityManagerException(CoreErrorCode.IDENTITY_PROVIDER_CONFIG, "CORE_ERROR_IDENTITY_PROVIDER_GET_ORGANISATION_ROLES", ex);
        }
    }

    /**
     * Both the first and second factory arguments receive the Keycloak user name; Keycloak's
     * internal id is not passed on. Lookups elsewhere in this class therefore work by user name.
     */
    private de.solnotor.bpc.api.auth.User getUser(KeycloakUserDto user) {
        return UserFactory.getUser(user.username(), user.username(), user.firstName(), user.lastName(), user.email());
    }

    /**
     * The parent argument is not used; only the group name reaches the factory.
     */
    private de.solnotor.bpc.api.auth.Organisation getOrganisation(KeycloakGroupDto group, KeycloakGroupDto parent) {
        return OrganisationFactory.getOrganisation(group.getName());
    }

    /**
     * Builds a User from the id alone and delegates to the overload below, so name and e-mail
     * fields come from whatever the factory sets for a bare id.
     */
    @Override
    public void addUser(UserSession requestingUserSession, HttpServletRequest request, String userId, String password) throws IdentityManagerException {
        addUser(requestingUserSession, request, UserFactory.getUser(userId), password);
    }

    /**
     * Creates the user under user.getUserName() with the given password. Unlike the read paths,
     * failures are wrapped with the API error code instead of the configuration code.
     */
    @Override
    public void addUser(UserSession requestingUserSession, HttpServletRequest request, de.solnotor.bpc.api.auth.User user, String password) throws IdentityManagerException {
        try {
            String discoveryUrl = getDiscoveryUrlAndAddClientAccessTokenIfNecessary(requestingUserSession, request);
            KeycloakAdminApi.createUser(discoveryUrl, requestingUserSession, user.getUserName(), user.getFirstName(), user.getLastName(), user.getEmail(), password);
        } catch (IdentityManagerException ex) {
            LOGGER.error("Failed to create the user '{}'", user, ex);
            throw ex;
        } catch (Exception ex) {
            LOGGER.error("Failed to create the user '{}'", user, ex);
            throw new IdentityManagerException(CoreErrorCode.IDENTITY_PROVIDER_API_ERROR, "CORE_ERROR_IDENTITY_PROVIDER_ADD_USER", ex);
        }
    }

    /**
     * Adds an existing user to an existing group; no group is created here. The group is resolved
     * by name under the same group-listing flag as the read paths.
     */
    @Override
    public void addOrganisation(UserSession requestingUserSession, HttpServletRequest request, String userId, String orgName) throws IdentityManagerException {
        try {
            IdentityProviderConfiguration config = getCurrentIdpConfig();
            boolean listOnlyBpcGroups = config.isShowOnlyBpcGroupsEnabled();
            String discoveryUrl = getDiscoveryUrlAndAddClientAccessTokenIfNecessary(requestingUserSession, request);
            KeycloakAdminApi.addUserToGroup(discoveryUrl, requestingUserSession, userId, orgName, listOnlyBpcGroups);
        } catch (IdentityManagerException ex) {
            LOGGER.error("Failed to add the organisation (keycloak group) '{}' to the user '{}'", orgName, userId, ex);
            throw ex;
        } catch (Exception ex) {
            LOGGER.error("Failed to add the organisation (keycloak group) '{}' to the user '{}'", orgName, userId, ex);
            throw new IdentityManagerException(CoreErrorCode.IDENTITY_PROVIDER_API_ERROR, "CORE_ERROR_IDENTITY_PROVIDER_ADD_USER_TO_ORGANISATION", ex);
        }
    }

    /**
     * Creates a group named orgName under parentOrgName. Here the discovery URL is resolved before
     * the configuration is read; the two steps do not depend on each other.
     */
    @Override
    public void addNewOrganisation(UserSession requestingUserSession, HttpServletRequest request, String orgName, String parentOrgName) throws IdentityManagerException {
        try {
            String discoveryUrl = getDiscoveryUrlAndAddClientAccessTokenIfNecessary(requestingUserSession, request);
            IdentityProviderConfiguration config = getCurrentIdpConfig();
            boolean listOnlyBpcGroups = config.isShowOnlyBpcGroupsEnabled();
            KeycloakAdminApi.addGroup(discoveryUrl, requestingUserSession, orgName, parentOrgName, listOnlyBpcGroups);
        } catch (IdentityManagerException ex) {
            LOGGER.error("Failed to add the organisation (keycloak group) '{}'", orgName, ex);
            throw ex;
        } catch (Exception ex) {
            LOGGER.error("Failed to add the organisation (keycloak group) '{}'", orgName, ex);
            throw new IdentityManagerException(CoreErrorCode.IDENTITY_PROVIDER_API_ERROR, "CORE_ERROR_IDENTITY_PROVIDER_ADD_ORGANISATION", ex);
        }
    }

    /**
     * Rights are written only through the fallback handler. Any exception it throws is wrapped
     * with the identity-management error code, and this path does not log it.
     */
    @Override
    public void addRight(UserSession requestingUserSession, HttpServletRequest request, String userId, String rightName) throws IdentityManagerException {
        if (unsupportedIdentityProviderOperationsFallbackHandler != null) {
            try {
                unsupportedIdentityProviderOperationsFallbackHandler.addRight(userId, rightName);
            } catch (Exception e) {
                throw new IdentityManagerException(CoreErrorCode.IM_EXCEPTION, "CORE_ERROR_IDENTITY_PROVIDER_ADD_RIGHT_TO_USER", e);
            }
        } else {
            throw new IdentityManagerUnsupportedOperationException("CORE_ERROR_IDENTITY_PROVIDER_ADD_RIGHT_TO_USER_UNSUPPORTED");
        }
    }

    /**
     * Assigns the role to the user. The configuration flag decides whether it is treated as a
     * realm role or as a role of this client.
     */
    @Override
    public void addRole(UserSession requestingUserSession, HttpServletRequest request, String userId, String roleName) throws IdentityManagerException {
        try {
            IdentityProviderConfiguration config = getCurrentIdpConfig();
            boolean addRolesAsRealmRoles = config.isAddRolesAsRealmRolesEnabled();
            String discoveryUrl = getDiscoveryUrlAndAddClientAccessTokenIfNecessary(requestingUserSession, request);
            KeycloakAdminApi.addRoleToUser(discoveryUrl, requestingUserSession, userId, clientId, roleName, addRolesAsRealmRoles);
        } catch (IdentityManagerException ex) {
            LOGGER.error("Failed to add the role '{}' to the user '{}'", roleName, userId, ex);
            throw ex;
        } catch (Exception ex) {
            LOGGER.error("Failed to add the role '{}' to the user '{}'", roleName, userId, ex);
            throw new IdentityManagerException(CoreErrorCode.IDENTITY_PROVIDER_API_ERROR, "CORE_ERROR_IDENTITY_PROVIDER_ADD_ROLE_TO_USER", ex);
        }
    }

    /**
     * Creates a role. The same configuration flag as in the user assignment decides whether it
     * becomes a realm role or a role of this client.
     */
    @Override
    public void addRole(UserSession requestingUserSession, HttpServletRequest request, String roleName) throws IdentityManagerException {
        try {
            IdentityProviderConfiguration config = getCurrentIdpConfig();
            boolean addRolesAsRealmRoles = config.isAddRolesAsRealmRolesEnabled();
            String discoveryUrl = getDiscoveryUrlAndAddClientAccessTokenIfNecessary(requestingUserSession, request);
            KeycloakAdminApi.addRole(discoveryUrl, requestingUserSession, clientId, roleName, addRolesAsRealmRoles);
        } catch (IdentityManagerException ex) {
            LOGGER.error("Failed to add the role '{}'", roleName, ex);
            throw ex;
        } catch (Exception ex) {
            LOGGER.error("Failed to add the role '{}'", roleName, ex);
            throw new IdentityManagerException(CoreErrorCode.IDENTITY_PROVIDER_API_ERROR, "CORE_ERROR_IDENTITY_PROVIDER_ADD_ROLE", ex);
        }
    }

    /**
     * Maps a role onto a group. The group is found by name under the group-listing flag, and the
     * client id is passed for role resolution.
     */
    @Override
    public void addOrganisationRole(UserSession requestingUserSession, HttpServletRequest request, String orgName, String roleName) throws IdentityManagerException {
        try {
            IdentityProviderConfiguration config = getCurrentIdpConfig();
            boolean listOnlyBpcGroups = config.isShowOnlyBpcGroupsEnabled();
            String discoveryUrl = getDiscoveryUrlAndAddClientAccessTokenIfNecessary(requestingUserSession, request);
            KeycloakAdminApi.addRoleToGroup(discoveryUrl, requestingUserSession, orgName, clientId, roleName, listOnlyBpcGroups);
        } catch (IdentityManagerException ex) {
            LOGGER.error("Failed to add the role '{}' to the organization '{}'.", roleName, orgName, ex);
            throw ex;
        } catch (Exception ex) {
            LOGGER.error("Failed to add the role '{}' to the organization '{}'.", roleName, orgName, ex);
            throw new IdentityManagerException(CoreErrorCode.IDENTITY_PROVIDER_API_ERROR, "CORE_ERROR_IDENTITY_PROVIDER_ADD_ROLE_TO_ORGANISATION", ex);
        }
    }

    /**
     * Makes mappedRoleName a role mapped under roleName, so that roleName carries it. The role
     * scope is resolved by KeycloakAdminApi with this client's id.
     */
    @Override
    public void addRoleMappedRole(UserSession requestingUserSession, HttpServletRequest request, String roleName, String mappedRoleName) throws IdentityManagerException {
        try {
            String discoveryUrl = getDiscoveryUrlAndAddClientAccessTokenIfNecessary(requestingUserSession, request);
            KeycloakAdminApi.addRoleMappedRole(discoveryUrl, requestingUserSession, clientId, roleName, mappedRoleName);
        } catch (IdentityManagerException ex) {
            LOGGER.error("Failed to add the mapped role '{}' to the role '{}'.", mappedRoleName, roleName, ex);
            throw ex;
        } catch (Exception ex) {
            LOGGER.error("Failed to add the mapped role '{}' to the role '{}'.", mappedRoleName, roleName, ex);
            throw new IdentityManagerException(CoreErrorCode.IDENTITY_PROVIDER_API_ERROR, "CORE_ERROR_IDENTITY_PROVIDER_ADD_MAPPED_ROLE_TO_ROLE", ex);
        }
    }

    /**
     * Deletes the user through the admin API. userId is passed through unchanged.
     */
    @Override
    public void deleteUser(UserSession requestingUserSession, HttpServletRequest request, String userId) throws IdentityManagerException {
        try {
            String discoveryUrl = getDiscoveryUrlAndAddClientAccessTokenIfNecessary(requestingUserSession, request);
            KeycloakAdminApi.deleteUser(discoveryUrl, requestingUserSession, userId);
        } catch (IdentityManagerException ex) {
            LOGGER.error("Failed to delete the user '{}'", userId, ex);
            throw ex;
        } catch (Exception ex) {
            LOGGER.error("Failed to delete the user '{}'", userId, ex);
            throw new IdentityManagerException(CoreErrorCode.IDENTITY_PROVIDER_API_ERROR, "CORE_ERROR_IDENTITY_PROVIDER_DELETE_USER", ex);
        }
    }

    /**
     * This overload removes the user's membership in the group; the group itself stays. The
     * three-argument overload below deletes the group.
     */
    @Override
    public void deleteOrganisation(UserSession requestingUserSession, HttpServletRequest request, String userId, String orgName) throws IdentityManagerException {
        try {
            IdentityProviderConfiguration config = getCurrentIdpConfig();
            boolean listOnlyBpcGroups = config.isShowOnlyBpcGroupsEnabled();
            String discoveryUrl = getDiscoveryUrlAndAddClientAccessTokenIfNecessary(requestingUserSession, request);
            KeycloakAdminApi.removeUserFromGroup(discoveryUrl, requestingUserSession, userId, orgName, listOnlyBpcGroups);
        } catch (IdentityManagerException ex) {
            LOGGER.error("Failed to remove the user '{}' from the organization (keycloak group) '{}'.", userId, orgName, ex);
            throw ex;
        } catch (Exception ex) {
            LOGGER.error("Failed to remove the user '{}' from the organization (keycloak group) '{}'.", userId, orgName, ex);
            throw new IdentityManagerException(CoreErrorCode.IDENTITY_PROVIDER_API_ERROR, "CORE_ERROR_IDENTITY_PROVIDER_DELETE_USER_FROM_ORGANISATION", ex);
        }
    }

    /**
     * Deletes the group found by name under the group-listing flag.
     */
    @Override
    public void deleteOrganisation(UserSession requestingUserSession, HttpServletRequest request, String orgName) throws IdentityManagerException {
        try {
            IdentityProviderConfiguration config = getCurrentIdpConfig();
            boolean listOnlyBpcGroups = config.isShowOnlyBpcGroupsEnabled();
            String discoveryUrl = getDiscoveryUrlAndAddClientAccessTokenIfNecessary(requestingUserSession, request);
            KeycloakAdminApi.deleteGroup(discoveryUrl, requestingUserSession, orgName, listOnlyBpcGroups);
        } catch (IdentityManagerException ex) {
            LOGGER.error("Failed to delete the organization (keycloak group) '{}'.", orgName, ex);
            throw ex;
        } catch (Exception ex) {
            LOGGER.error("Failed to delete the organization (keycloak group) '{}'.", orgName, ex);
            throw new IdentityManagerException(CoreErrorCode.IDENTITY_PROVIDER_API_ERROR, "CORE_ERROR_IDENTITY_PROVIDER_DELETE_ORGANISATION", ex);
        }
    }

    /**
     * Removes the role from the user. No realm-or-client flag is passed here, unlike addRole, so
     * that choice is left to KeycloakAdminApi.
     */
    @Override
    public void deleteRole(UserSession requestingUserSession, HttpServletRequest request, String userId, String roleName) throws IdentityManagerException {
        try {
            String discoveryUrl = getDiscoveryUrlAndAddClientAccessTokenIfNecessary(requestingUserSession, request);
            KeycloakAdminApi.removeRoleFromUser(discoveryUrl, requestingUserSession, userId, clientId, roleName);
        } catch (IdentityManagerException ex) {
            LOGGER.error("Failed to remove the role '{}' from the user '{}'.", roleName, userId, ex);
            throw ex;
        } catch (Exception ex) {
            LOGGER.error("Failed to remove the role '{}' from the user '{}'.", roleName, userId, ex);
            throw new IdentityManagerException(CoreErrorCode.IDENTITY_PROVIDER_API_ERROR, "CORE_ERROR_IDENTITY_PROVIDER_DELETE_ROLE_FROM_USER", ex);
        }
    }

    /**
     * Deletes the role definition. The client id is passed for role resolution.
     */
    @Override
    public void deleteRole(UserSession requestingUserSession, HttpServletRequest request, String roleName) throws IdentityManagerException {
        try {
            String discoveryUrl = getDiscoveryUrlAndAddClientAccessTokenIfNecessary(requestingUserSession, request);
            KeycloakAdminApi.deleteRole(discoveryUrl, requestingUserSession, clientId, roleName);
        } catch (IdentityManagerException ex) {
            LOGGER.error("Failed to delete the role '{}'.", roleName, ex);
            throw ex;
        } catch (Exception ex) {
            LOGGER.error("Failed to delete the role '{}'.", roleName, ex);
            throw new IdentityManagerException(CoreErrorCode.IDENTITY_PROVIDER_API_ERROR, "CORE_ERROR_IDENTITY_PROVIDER_DELETE_ROLE", ex);
        }
    }

    /**
     * Removes a role mapping from a group; the group is resolved by name under the group-listing
     * flag.
     */
    @Override
    public void deleteOrganisationRole(UserSession requestingUserSession, HttpServletRequest request, String orgName, String roleName) throws IdentityManagerException {
        try {
            IdentityProviderConfiguration config = getCurrentIdpConfig();
            boolean listOnlyBpcGroups = config.isShowOnlyBpcGroupsEnabled();
            String discoveryUrl = getDiscoveryUrlAndAddClientAccessTokenIfNecessary(requestingUserSession, request);
            KeycloakAdminApi.removeRoleFromGroup(discoveryUrl, requestingUserSession, orgName, clientId, roleName, listOnlyBpcGroups);
        } catch (IdentityManagerException ex) {
            LOGGER.error("Failed to remove the role '{}' from the organization '{}'.", roleName, orgName, ex);
            throw ex;
        } catch (Exception ex) {
            LOGGER.error("Failed to remove the role '{}' from the organization '{}'.", roleName, orgName, ex);
            throw new IdentityManagerException(CoreErrorCode.IDENTITY_PROVIDER_API_ERROR, "CORE_ERROR_IDENTITY_PROVIDER_DELETE_ROLE_FROM_ORGANISATION", ex);
        }
    }

    /**
     * Counterpart of addRoleMappedRole: removes mappedRoleName from the roles mapped under
     * roleName.
     */
    @Override
    public void deleteRoleMappedRole(UserSession requestingUserSession, HttpServletRequest request, String roleName, String mappedRoleName) throws IdentityManagerException {
        try {
            String discoveryUrl = getDiscoveryUrlAndAddClientAccessTokenIfNecessary(requestingUserSession, request);
            KeycloakAdminApi.deleteRoleMappedRole(discoveryUrl, requestingUserSession, clientId, roleName, mappedRoleName);
        } catch (IdentityManagerException ex) {
            LOGGER.error("Failed to remove the mapped role '{}' from the role '{}'.", mappedRoleName, roleName, ex);
            throw ex;
        } catch (Exception ex) {
            LOGGER.error("Failed to remove the mapped role '{}' from the role '{}'.", mappedRoleName, roleName, ex);
            throw new IdentityManagerException(CoreErrorCode.IDENTITY_PROVIDER_API_ERROR, "CORE_ERROR_IDENTITY_PROVIDER_DELETE_MAPPED_ROLE_FROM_ROLE", ex);
        }
    }

    /**
     * Removes a right from one user through the fallback handler; handler failures are wrapped
     * without logging.
     */
    @Override
    public void deleteRight(UserSession requestingUserSession, HttpServletRequest request, String userId, String rightName) throws IdentityManagerException {
        if (unsupportedIdentityProviderOperationsFallbackHandler != null) {
            try {
                unsupportedIdentityProviderOperationsFallbackHandler.deleteRight(userId, rightName);
            } catch (Exception e) {
                throw new IdentityManagerException(CoreErrorCode.IM_EXCEPTION, "CORE_ERROR_IDENTITY_PROVIDER_DELETE_RIGHT_FROM_USER", e);
            }
        } else {
            throw new IdentityManagerUnsupportedOperationException("CORE_ERROR_IDENTITY_PROVIDER_DELETE_RIGHT_FROM_USER_UNSUPPORTED");
        }
    }

    /**
     * Removes a right entirely through the fallback handler; without a handler, the operation is
     * unsupported.
     */
    @Override
    public void deleteRight(UserSession requestingUserSession, HttpServletRequest request, String rightName) throws IdentityManagerException {
        if (unsupportedIdentityProviderOperationsFallbackHandler != null) {
            try {
                unsupportedIdentityProviderOperationsFallbackHandler.deleteRight(rightName);
            } catch (Exception e) {
                throw new IdentityManagerException(CoreErrorCode.IM_EXCEPTION, "CORE_ERROR_IDENTITY_PROVIDER_DELETE_RIGHT", e);
            }
        } else {
            throw new IdentityManagerUnsupportedOperationException("CORE_ERROR_IDENTITY_PROVIDER_DELETE_RIGHT_UNSUPPORTED");
        }
    }

    /**
     * Updates first name, last name and e-mail, addressing the user by user.getId(), while addUser
     * uses getUserName(). The user name itself is not changed by this call.
     */
    @Override
    public void updateUser(UserSession requestingUserSession, HttpServletRequest request, de.solnotor.bpc.api.auth.User user) throws IdentityManagerException {
        try {
            String discoveryUrl = getDiscoveryUrlAndAddClientAccessTokenIfNecessary(requestingUserSession, request);
            KeycloakAdminApi.updateUser(discoveryUrl, requestingUserSession, user.getId(), user.getFirstName(), user.getLastName(), user.getEmail());
        } catch (IdentityManagerException ex) {
            LOGGER.error("Failed to update the user '{}'", user.getId(), ex);
            throw ex;
        } catch (Exception ex) {
            LOGGER.error("Failed to update the user '{}'", user.getId(), ex);
            throw new IdentityManagerException(CoreErrorCode.IDENTITY_PROVIDER_API_ERROR, "CORE_ERROR_IDENTITY_PROVIDER_UPDATE_USER", ex);
        }

    }

    /**
     * Sets a new password for the user through the admin API.
     */
    @Override
    public void updateUserPassword(UserSession requestingUserSession, HttpServletRequest request, String userId, String password) throws IdentityManagerException {
        try {
            String discoveryUrl = getDiscoveryUrlAndAddClientAccessTokenIfNecessary(requestingUserSession, request);
            KeycloakAdminApi.updateUserPassword(discoveryUrl, requestingUserSession, userId, password);
        } catch (IdentityManagerException ex) {
            LOGGER.error("Failed to update the user password for user '{}'", userId, ex);
            throw ex;
        } catch (Exception ex) {
            LOGGER.error("Failed to update the user password for user '{}'", userId, ex);
            throw new IdentityManagerException(CoreErrorCode.IDENTITY_PROVIDER_API_ERROR, "CORE_ERROR_IDENTITY_PROVIDER_UPDATE_USER_PASSWORD", ex);
        }
    }


    /**
     * Password checks are not offered by this provider, so the method always throws the
     * unsupported-operation exception.
     */
    @Override
    public boolean checkUserPassword(UserSession requestingUserSession, HttpServletRequest request, String userId, String password) throws IdentityManagerException {
        throw new IdentityManagerUnsupportedOperationException("CORE_ERROR_IDENTITY_PROVIDER_CHECK_USER_PASSWORD_UNSUPPORTED");
    }

    /**
     * Turns the caller's session into a session for another user by using the token-exchange grant
     * at the token endpoint. It refreshes the caller's tokens, finds the target's internal id by
     * user name, exchanges the caller's access token for tokens of that user, and builds a new
     * session from the reply.
     */
    public UserSession impersonateUser(UserSession userSession, HttpServletRequest req, String userName) throws IdentityManagerException {
        LOGGER.info("impersonateUser requestingUserSession=..., req=..., userName={}", userName);
        WebTarget target;
        Client client = null;
        try {
            // Refreshing first keeps the subject token sent below from being already expired.
            refreshTokensWithFocusOnExpiredAccessToken(userSession);
            // Read after the refresh, so the current access token is the one that gets exchanged.
            String currentUserAccessToken = userSession.getSensitiveCustomData().get("oidc.accessToken").toString();

            // Uses the request's discovery URL directly, not
            // getDiscoveryUrlAndAddClientAccessTokenIfNecessary, so an API-key session is not
            // given the client token on this path.
            KeycloakUserDto user = KeycloakAdminApi.getUserByUserName(providerMetadata.getOidcDiscoveryUrl(req.getRequestURL().toString()), userSession, userName);
            if (user == null) {
                throw new UserNotFoundException(userName);
            }
            // The exchange needs Keycloak's internal user id as requested_subject; the user name
            // is not accepted there.
            String keycloakUserId = user.id();

            OIDCProviderMetadata oidcProviderMetadata = providerMetadata.getOIDCProviderMetadataForRequestUrl(req.getRequestURL().toString());
            // A fresh HTTP client is built for each call and closed in the finally block,
            // including on failure.
            client = RestWebServiceClientFactory.newClient(false);
            target = client.target(oidcProviderMetadata.getTokenEndpointURI());
            // Form fields of the token-exchange request: client credentials, the grant type URN,
            // the caller's token as subject, the openid scope, and the target user id.
            Form form = new Form().param("client_id", clientId)
                    .param("client_secret", clientSecret)
                    .param("grant_type", "urn:ietf:params:oauth:grant-type:token-exchange")
                    .param("subject_token", currentUserAccessToken)
                    .param("scope", "openid")
                    .param("requested_subject", keycloakUserId);
            // Sent asynchronously, then awaited for at most 30 seconds. A timeout raises
            // TimeoutException, which the generic handler wraps.
            Future<javax.ws.rs.core.Response> response = target.request("application/x-www-form-urlencoded").accept("application/json").buildPost(Entity.form(form)).submit(Response.class);
            javax.ws.rs.core.Response r = response.get(30, TimeUnit.SECONDS);

            // The body is read and parsed as JSON before the status check, so that a failed reply
            // can still yield its error text.
            String respAsString = r.readEntity(String.class);
            Map<String, Object> respMap = JsonUtil.jsonStringAsMap(respAsString);
            // For a non-2xx status, the message is taken from error_description when present and
            // from error otherwise. That message becomes the error parameter in the wrapped
            // exception.
            if (!Response.Status.Family.familyOf(r.getStatus()).equals(Response.Status.Family.SUCCESSFUL)) {
                if (respMap.containsKey("error_description")) {
                    throw new Exception((String) respMap.get("error_description"));
                } else {
                    throw new Exception((String) respMap.get("error"));
                }
            }

            // The success reply is parsed with the OIDC token-response parser and cast to
            // OIDCTokenResponse, the type this parser returns for a success reply.
            OIDCTokenResponse oidcTokenResponse = (OIDCTokenResponse) OIDCTokenResponseParser.parse(new JSONObject(respMap));
            // Builds the impersonated session with the superclass's normal session factory, using
            // the tokens received and the matching provider metadata.
            return createUserSession(oidcTokenResponse, oidcProviderMetadata);
        } catch (IdentityManagerException ex) {
            LOGGER.error("Failed to impersonate user '{}'.", userName, ex);
            throw ex;
        } catch (Exception ex) {
            LOGGER.error("Failed to impersonate user '{}'.", userName, ex);
            throw new IdentityManagerException(CoreErrorCode.IDENTITY_PROVIDER_CONFIG, "CORE_ERROR_IDENTITY_PROVIDER_IMPERSONATE_USER", MapUtil.mapOf("user", userName, "error", ex.getMessage()), ex);
        } finally {
            if (client != null) {
                client.close();
            }
        }
    }

    /**
     * Stores the language as the locale user attribute, wrapped in a one-element list as the
     * attribute map expects. It goes through KeycloakAccountApi, not the admin API.
     */
    public void updateUserLanguage(UserSession requestingUserSession, HttpServletRequest request, String userId, String language) throws IdentityManagerException {
        try {
            String discoveryUrl = getDiscoveryUrlAndAddClientAccessTokenIfNecessary(requestingUserSession, request);
            KeycloakAccountApi.updateUserAttributes(discoveryUrl, requestingUserSession, userId, MapUtil.mapOf("locale",ListUtil.listOf(language)));
        } catch (IdentityManagerException ex) {
            LOGGER.error("Failed to update the user '{}'", userId, ex);
            throw ex;
        } catch (Exception ex) {
            LOGGER.error("Failed to update the user '{}'", userId, ex);
            throw new IdentityManagerException(CoreErrorCode.IDENTITY_PROVIDER_API_ERROR, "CORE_ERROR_IDENTITY_PROVIDER_UPDATE_USER", ex);
        }

    }

    // returns OIDC url to change profile data
    public String getUpdateProfileUrl(String requestUrl) throws IdentityProviderException {
        // Result shape: the authorization endpoint followed by "?client_id=" plus the client id,
        // code response type, openid and profile scope, and kc_action=UPDATE_PROFILE. The
        // kc_action parameter asks the server to run that required action during login.
        return getAuthorizationEndpointURI(requestUrl)
                + "?client_id=" + clientId
                + "&response_type=code&scope=openid+profile&kc_action=UPDATE_PROFILE";
    }

    // returns OIDC url to change the password
    public String getUpdatePasswordUrl(String requestUrl) throws IdentityProviderException {
        // Same URL shape as the profile URL, with kc_action=UPDATE_PASSWORD.
        return getAuthorizationEndpointURI(requestUrl)
                + "?client_id=" + clientId
                + "&response_type=code&scope=openid+profile&kc_action=UPDATE_PASSWORD";
    }

    // returns OIDC url to change the Time-based One-time Password configuration
    public String getConfigureTotpUrl(String requestUrl) throws IdentityProviderException {
        // Same URL shape as the profile URL, with kc_action=CONFIGURE_TOTP.
        return getAuthorizationEndpointURI(requestUrl)
                + "?client_id=" + clientId
                + "&response_type=code&scope=openid+profile&kc_action=CONFIGURE_TOTP";
    }



    /**
     * The scheduler must exist before the first fetch, because fetchAccessTokenForClient schedules
     * its next run on it on both the success path and the failure path.
     */
    private void initClientAccessToken() {
        try {
            initClientAccessTokenRefreshScheduler();
            this.fetchAccessTokenForClient();
        } catch (IdentityProviderException e) {
            // Only IdentityProviderException is caught. After it, clientAccessToken stays null, so
            // API-key sessions are resolved through the request URL with their own session data.
            LOGGER.warn("Could not fetch access token for the client. " +
                    "Accessing Keycloak API with BPC-API-Key won't be possible.", e);

            if (scheduler != null) {
                if (!scheduler.isShutdown()) {
                    scheduler.shutdownNow();
                }
            }
        }
    }

    /**
     * Single daemon thread: fetches never overlap, and the thread does not keep the JVM alive. The
     * name includes the instance hash code so that threads of different instances can be told
     * apart.
     */
    private void initClientAccessTokenRefreshScheduler() {
        LOGGER.info("initClientAccessTokenRefreshScheduler");
        if (clientAccessToken == null) {
            scheduler = Executors.newSingleThreadScheduledExecutor(r ->
            {
                Thread t = new Thread(r, "ClientAccessTokenRenewalThread-" + this.hashCode());
                t.setDaemon(true);
                return t;
            });
        }
    }

    /**
     * Tries each known discovery URI in order. The first one that yields a token wins, and its URL
     * is recorded for API-key calls. A failure is only rethrown when it is the last URI, so
     * earlier failures are swallowed. On success it schedules its own next run, forming a refresh
     * chain on the single scheduler thread; on failure it schedules a retry.
     */
    private AccessToken fetchAccessTokenForClient() throws IdentityProviderException {
        LOGGER.info("fetchAccessTokenForClient");
        // All discovery URIs known to the provider metadata, tried in list order.
        List<URI> discoveryUris = providerMetadata.getAllOidcDiscoveryURIs();

        for (int i = 0; i < discoveryUris.size(); i++) {
            var discoveryUri = discoveryUris.get(i);

            try {
                // Client-credentials grant against the metadata of this URI. The token is written
                // to the volatile field, so request threads see it on their next call.
                clientAccessToken = _fetchAccessToken(new ClientCredentialsGrant(),
                        providerMetadata.getOIDCProviderMetadataForDiscoveryURI(discoveryUri)
                ).getOIDCTokens().getAccessToken();
                // Records the URL belonging to this token; API-key calls are routed to it.
                oidcDiscoveryUrlForClientAccessToken = discoveryUri.toString();
                break;
            } catch (IdentityProviderException e) {
                if (i == discoveryUris.size() - 1) {
                    if (discoveryUris.size() > 1) {
                        LOGGER.error("fetchAccessTokenForClient: fetching of access token failed" +
                                " for all known discovery URIs. Throwing last exception.", e);
                    } else {
                        LOGGER.error("fetchAccessTokenForClient: fetching of access token failed.", e);
                    }
                    // The old token is no longer handed to API-key sessions, and the fetch is
                    // tried again after five seconds (cancelled when the first fetch fails, as
                    // initClientAccessToken then shuts the scheduler down).
                    clientAccessToken = null;
                    scheduler.schedule(this::fetchAccessTokenForClient, 5L, TimeUnit.SECONDS);
                    throw e;
                }
            }
        }

        // The token lifetime in seconds; 0 means the server gave no lifetime, and then no refresh
        // is scheduled.
        long lifetimeInSeconds = clientAccessToken.getLifetime();
        if (lifetimeInSeconds > 0) {
            // Refresh five seconds before expiry, but never sooner than five seconds from now.
            // Examples: lifetime 300 gives 295 s; lifetime 8 gives 3, raised to 5; lifetime 2
            // gives -3, raised to 5.
            long tokenRefreshDelayInSeconds = lifetimeInSeconds - 5L;
            tokenRefreshDelayInSeconds = Math.max(5L, tokenRefreshDelayInSeconds);
            LOGGER.info("Schedule client token refresh after {} seconds", tokenRefreshDelayInSeconds);
            // The returned Future is discarded; a run that fails logs its exception and schedules
            // its own retry.
            scheduler.schedule(this::fetchAccessTokenForClient, tokenRefreshDelayInSeconds, TimeUnit.SECONDS);
        }
        // Callers inside this class ignore the return value; the token is used through the field.
        return clientAccessToken;
    }

    /**
     * Chooses the discovery URL for one request. API-key sessions whose assigned user has bpcadmin
     * or IDENTITY_MANAGER_ADMIN get the client token placed into their sensitive data and the
     * token's discovery URL. All other sessions get the URL that matches the request.
     */
    private String getDiscoveryUrlAndAddClientAccessTokenIfNecessary(UserSession userSession,
                                                                     HttpServletRequest request)
            throws IdentityProviderException {
        // inject client access token into session's sensitiveCustomData and use its oidc discovery url,
        // if API-Key is used and the necessary roles are assigned.
        if (clientAccessToken != null && userSession instanceof APIKeySession) {
            // assigned user needs roles: bpcadmin or IDENTITY_MANAGER_ADMIN
            var neededRoles = Set.of("bpcadmin", "IDENTITY_MANAGER_ADMIN");
            if (userSession.hasAnyRole(neededRoles)) {
                LOGGER.info("Inject client access token to enable API-Key to access Keycloak API.");
                // The session is changed in place: any earlier oidc.accessToken value is replaced,
                // and the session object itself is then handed to the admin call with the returned
                // URL.
                userSession.getSensitiveCustomData().put("oidc.accessToken", clientAccessToken);
                return oidcDiscoveryUrlForClientAccessToken;
            } else {
                LOGGER.info("Don't inject client access token to enable API-Key. Missing one of these roles: {}", neededRoles);
            }
        }

        // Fallback path: the request must be non-null here, because the discovery URL is chosen
        // from its request URL.
        return providerMetadata.getOidcDiscoveryUrl(request.getRequestURL().toString());
    }

    /**
     * Gathers roles from several admin-API lists into one HashSet, so a name that appears in more
     * than one list is kept once as far as Role equality allows. asSet returns the collector's own
     * set, not a copy.
     */
    private static class KeycloakRolesCollector {
        private final Set<Role> roles = new HashSet<>();

        /**
         * A null list is ignored, so a missing reply adds no roles and raises no error.
         */
        public void addFromKeycloakResponse(List<KeycloakRoleDto> keycloakRoles) {
            if (keycloakRoles != null) {
                for (KeycloakRoleDto keycloakRole : keycloakRoles) {
                    roles.add(createRole(keycloakRole));
                }
            }
        }

        /**
         * Only the role name is carried over; other DTO fields are dropped.
         */
        private Role createRole(KeycloakRoleDto keycloakRole) {
            return RolesFactory.getRole(keycloakRole.name());
        }

        public Set<Role> asSet() {
            return roles;
        }
    }

    // resolves the authorization endpoint from the provider metadata matching the request URL
    private String getAuthorizationEndpointURI(String requestUrl) throws IdentityProviderException {
        // Picks the provider metadata that matches the request URL, so the self-service links
        // point at the same provider the user came through.
        OIDCProviderMetadata oidcProviderMetadata = providerMetadata.getOIDCProviderMetadataForRequestUrl(requestUrl);
        return oidcProviderMetadata.getAuthorizationEndpointURI().toString();
    }


    /**
     * Looks up the core module by the id "_core" on every call, so configuration changes apply to
     * the next operation. The lookup exceptions are caught by each caller's generic handler and
     * wrapped.
     */
    private IdentityProviderConfiguration getCurrentIdpConfig() throws ServiceNotFoundException, ModuleNotFoundException, ModuleInstanceNotFoundException {
        CoreModule coreModule = (CoreModule) moduleManagerTracker.getService().getModuleById("_core");
        return coreModule.getCurrentIdentityProviderConfiguration();
    }
}
