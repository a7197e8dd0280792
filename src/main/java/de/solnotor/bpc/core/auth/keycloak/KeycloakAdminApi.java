package de.solnotor.bpc.core.auth.keycloak;

import de.solnotor.bpc.api.auth.UserSession;
import de.solnotor.bpc.api.identityManagement.IdentityManagerException;
import de.solnotor.bpc.core.auth.OrganisationNotFoundException;
import de.solnotor.bpc.core.auth.RoleAlreadyExistsException;
import de.solnotor.bpc.core.auth.RoleNotFoundException;
import de.solnotor.bpc.core.auth.UserNotFoundException;
import de.solnotor.bpc.core.auth.keycloak.dtos.KeycloakClientDto;
import de.solnotor.bpc.core.auth.keycloak.dtos.KeycloakGroupDto;
import de.solnotor.bpc.core.auth.keycloak.dtos.KeycloakRoleDto;
import de.solnotor.bpc.core.auth.keycloak.dtos.KeycloakRoleMappingDto;
import de.solnotor.bpc.core.auth.keycloak.dtos.KeycloakUserDto;
import de.solnotor.bpc.core.exception.CoreErrorCode;
import de.solnotor.bpc.core.utils.RestWebServiceClientInitException;
import de.solnotor.bpc.util.StringUtil;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeoutException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.jetbrains.annotations.NotNull;

import static de.solnotor.bpc.util.JsonUtil.convertPojoToMap;
import static de.solnotor.bpc.util.ListUtil.listOf;
import static de.solnotor.bpc.util.MapUtil.mapOf;
import static java.util.Objects.requireNonNull;
import static javax.ws.rs.client.Entity.json;

/**
 * Static helpers for the Keycloak admin REST interface of one realm. Callers pass names (user
 * name, group name, role name, clientId), and each helper first resolves them to Keycloak ids by
 * listing or searching. One public call therefore usually issues several HTTP requests, and
 * nothing is cached between calls. Multi-step operations are not atomic: if a later request fails,
 * earlier ones such as a role or group creation stay in effect.
 */
public class KeycloakAdminApi {

   private static final Logger LOGGER = LogManager.getLogger(KeycloakAdminApi.class);

   /**
    * Sent as "max" on list requests. No further pages are fetched, so entries beyond this count
    * are not returned.
    */
   private static final int MAX_ENTITY_GET_VALUE = 1000000;

   /**
    * Get a Keycloak client with the specified {@code clientId}. The {@code clientId} is
    * <b>not</b> the Keycloak-internal {@link de.solnotor.bpc.core.auth.keycloak.dtos.KeycloakClientDto#id()} but the human-readable <i>clientId</i>
    * of the client. If no unique client with {@code clientId} could be found, {@code null} is returned.
    */
   public static KeycloakClientDto getClient(String oidcDiscoveryUrl, UserSession userSession, String clientId) throws
                                                                                                                InterruptedException,
                                                                                                                ExecutionException,
                                                                                                                TimeoutException,
                                                                                                                IOException,
                                                                                                                KeycloakException,
                                                                                                                RestWebServiceClientInitException {
      LOGGER.info("getClient oidcDiscoveryUrl={}, userSession={}, clientId={}", oidcDiscoveryUrl, userSession, clientId);
      List<KeycloakClientDto> foundClients = KeycloakApi.doGetRequestAsListOfDto(
            userSession,
            getServerUrlFromOidcDiscoveryUrl(oidcDiscoveryUrl) + "/clients",
            mapOf("clientId", clientId),
            KeycloakClientDto.class);

      // Zero matches and more than one match both yield null. Callers that wrap this in
      // requireNonNull therefore throw NullPointerException when clientId does not identify
      // exactly one client.
      return foundClients != null && foundClients.size() == 1
             ? foundClients.get(0)
             : null;
   }

   /**
    * Get all Keycloak realm users, up to {@code MAX_ENTITY_GET_VALUE} entries.
    *
    * @param oidcDiscoveryUrl the OIDC discovery endpoint URL that contains the region (i.e. Keycloak server) and realm.
    *                         See {@link de.solnotor.bpc.core.auth.OidcApi#fetchOidcPublicConfiguration(String)} for information about the OIDC discovery endpoint.
    * @param userSession      the currently logged-in user's session
    * @return a list of all users
    */
   public static List<KeycloakUserDto> getUsers(String oidcDiscoveryUrl, UserSession userSession) throws InterruptedException,
                                                                                                       ExecutionException,
                                                                                                       TimeoutException,
                                                                                                       IOException,
                                                                                                       KeycloakException,
                                                                                                       RestWebServiceClientInitException {
      LOGGER.info("getUsers oidcDiscoveryUrl={}, userSession={}", oidcDiscoveryUrl, userSession);
      // Uses the server's default representation; the paged overload below asks for the full one.
      return KeycloakApi.doGetRequestAsListOfDto(
            userSession,
            getServerUrlFromOidcDiscoveryUrl(oidcDiscoveryUrl) + "/users",
            mapOf("max", MAX_ENTITY_GET_VALUE),
            KeycloakUserDto.class);
   }

   public static List<KeycloakUserDto> getUsers(String oidcDiscoveryUrl,
                                                UserSession userSession,
                                                long offset,
                                                long limit) throws InterruptedException,
                                                                   ExecutionException,
                                                                   TimeoutException,
                                                                   IOException,
                                                                   KeycloakException,
                                                                   RestWebServiceClientInitException {
      LOGGER.info("getUsers oidcDiscoveryUrl={}, userSession={}, offset={}, limit={}", oidcDiscoveryUrl, userSession, offset, limit);
      // offset and limit map directly to "first" and "max". For example, offset 50 and limit 25
      // return users 51 to 75 in server order.
      return KeycloakApi.doGetRequestAsListOfDto(
            userSession,
            getServerUrlFromOidcDiscoveryUrl(oidcDiscoveryUrl) + "/users",
            mapOf("briefRepresentation", false, "first", offset, "max", limit),
            KeycloakUserDto.class);
   }

   /**
    * Get a Keycloak realm user with the specified {@code username}, e.g. "admin".
    * If no unique user with {@code username} could be found, {@code null} is returned.
    */
   public static KeycloakUserDto getUserByUserName(String oidcDiscoveryUrl,
                                                   UserSession userSession,
                                                   String username) throws InterruptedException,
                                                                           ExecutionException,
                                                                           TimeoutException,
                                                                           IOException,
                                                                           KeycloakException,
                                                                           RestWebServiceClientInitException {
      LOGGER.info("getUserByUserName oidcDiscoveryUrl={}, userSession={}, username={}", oidcDiscoveryUrl, userSession, username);
      // The lookup always uses the lower-cased name, so "Admin" and "admin" resolve to the same
      // user. getUsersByFilter adds exact matching.
      username = null == username
                 ? null
                 : username.toLowerCase();

      List<KeycloakUserDto> foundUsers = getUsersByFilter(
            oidcDiscoveryUrl,
            userSession,
            mapOf("username", username));

      // No match and several matches both give null; getKeycloakUserIdByUsername turns that into
      // UserNotFoundException.
      return foundUsers != null && foundUsers.size() == 1
             ? foundUsers.get(0)
             : null;
   }

   /**
    * Get a list of all Keycloak default groups of the realm.
    *
    * @param oidcDiscoveryUrl        the OIDC discovery endpoint URL that contains the region (i.e. Keycloak server) and realm.
    *                                See {@link de.solnotor.bpc.core.auth.OidcApi#fetchOidcPublicConfiguration(String)} for information about the OIDC discovery endpoint.
    * @param userSession             the currently logged-in user's session
    * @param returnOnlyBpcGroups     if {@code true}, return only Keycloak default groups for which the single-valued <code>bpcgroup</code> attribute is set to "true"
    * @return a list of all user groups
    */
   public static List<KeycloakGroupDto> getGroups(String oidcDiscoveryUrl, UserSession userSession, boolean returnOnlyBpcGroups) throws InterruptedException,
                                                                                                                       ExecutionException,
                                                                                                                       TimeoutException,
                                                                                                                       IOException,
                                                                                                                       KeycloakException,
                                                                                                                       RestWebServiceClientInitException {
      LOGGER.info("getGroups oidcDiscoveryUrl={}, userSession={}", oidcDiscoveryUrl, userSession);
      // The full representation is requested only when filtering, because filterBpcGroups reads
      // the bpcgroup attribute and brief representations leave attributes out.
      List<KeycloakGroupDto> groups = KeycloakApi.doGetRequestAsListOfDto(
            userSession,
            getServerUrlFromOidcDiscoveryUrl(oidcDiscoveryUrl) + "/groups",
            mapOf("max", MAX_ENTITY_GET_VALUE, "briefRepresentation", !returnOnlyBpcGroups),
            KeycloakGroupDto.class);

      // Child groups are filled in before filtering, so a BPC group nested under a non-BPC group
      // can still be found.
      populateSubGroups(groups, oidcDiscoveryUrl, userSession);

      if (returnOnlyBpcGroups) {
         groups = filterBpcGroups(groups);
      }

      return groups;
   }

   /**
    * Fetches the direct children of groupId, and through populateSubGroups every deeper level. The
    * recursion is as deep as the group tree, and each group with children costs one request.
    */
   private static List<KeycloakGroupDto> getSubGroups(String groupId, String oidcDiscoveryUrl, UserSession userSession) throws
                                                                                                                        InterruptedException,
                                                                                                                        ExecutionException,
                                                                                                                        TimeoutException,
                                                                                                                        IOException,
                                                                                                                        KeycloakException,
                                                                                                                        RestWebServiceClientInitException {
      LOGGER.info("getSubGroups groupId={}, oidcDiscoveryUrl={}, userSession={}", groupId, oidcDiscoveryUrl, userSession);
      List<KeycloakGroupDto> groups = KeycloakApi.doGetRequestAsListOfDto(
            userSession,
            getServerUrlFromOidcDiscoveryUrl(oidcDiscoveryUrl) + "/groups/" + groupId + "/children",
            mapOf("max", MAX_ENTITY_GET_VALUE),
            KeycloakGroupDto.class);

      populateSubGroups(groups, oidcDiscoveryUrl, userSession);

      return groups;
   }

   /**
    * Fills in children in place, but only for groups whose subGroupCount is positive while their
    * subGroups list is null or empty. Groups that already carry children keep them as delivered,
    * and those children are not visited further. The passed DTOs are modified.
    */
   private static void populateSubGroups(List<KeycloakGroupDto> groups, String oidcDiscoveryUrl, UserSession userSession) throws
                                                                                                                          InterruptedException,
                                                                                                                          ExecutionException,
                                                                                                                          TimeoutException,
                                                                                                                          IOException,
                                                                                                                          KeycloakException,
                                                                                                                          RestWebServiceClientInitException {
      for (KeycloakGroupDto group : groups) {
         if (group.getSubGroupCount() > 0) {
            if (group.getSubGroups() == null || group.getSubGroups().isEmpty()) {
               List<KeycloakGroupDto> subGroups = getSubGroups(group.getId(), oidcDiscoveryUrl, userSession);
               group.setSubGroups(subGroups);
            }
         }
      }
   }

   /**
    * groupId is the Keycloak-internal group id and goes into the path unescaped; no query
    * parameters are sent.
    */
   public static KeycloakRoleMappingDto getRoleMappingsOfGroup(String oidcDiscoveryUrl, UserSession userSession, String groupId) throws
                                                                                                                                KeycloakException,
                                                                                                                                IOException,
                                                                                                                                ExecutionException,
                                                                                                                                InterruptedException,
                                                                                                                                RestWebServiceClientInitException,
                                                                                                                                TimeoutException {

      LOGGER.info("getRoleMappingsOfGroup oidcDiscoveryUrl={}, userSession={}, groupId={}", oidcDiscoveryUrl, userSession, groupId);
      return KeycloakApi.doGetRequestAsDto(
            userSession,
            getServerUrlFromOidcDiscoveryUrl(oidcDiscoveryUrl) + "/groups/" + groupId + "/role-mappings",
            null,
            KeycloakRoleMappingDto.class);
   }

   /**
    * Get a list of Keycloak default groups of a realm user.
    *
    * @param oidcDiscoveryUrl        the OIDC discovery endpoint URL that contains the region (i.e. Keycloak server) and realm.
    *                                See {@link de.solnotor.bpc.core.auth.OidcApi#fetchOidcPublicConfiguration(String)} for information about the OIDC discovery endpoint.
    * @param userSession             the logged-in session of a user
    * @param userId                  the user id or user name
    * @param returnOnlyBpcGroups     if {@code true}, return only Keycloak default groups for which the single-valued <code>bpcgroup</code> attribute is set to "true"
    * @return a list of all user-related groups
    */
   public static List<KeycloakGroupDto> getUserGroups(String oidcDiscoveryUrl,
                                                      UserSession userSession,
                                                      String userId,
                                                      boolean returnOnlyBpcGroups) throws InterruptedException,
                                                                                          ExecutionException,
                                                                                          TimeoutException,
                                                                                          IOException,
                                                                                          KeycloakException,
                                                                                          RestWebServiceClientInitException,
                                                                                          UserNotFoundException {
      LOGGER.info("getUserGroups oidcDiscoveryUrl={}, userSession={}, userId={}", oidcDiscoveryUrl, userSession, userId);
      // The user name is resolved to the Keycloak id before the group request is built, so an
      // unknown or ambiguous name throws UserNotFoundException and no group request is made.
      // Unlike getGroups, child groups are not populated here.
      List<KeycloakGroupDto> groups = KeycloakApi.doGetRequestAsListOfDto(
            userSession,
            getServerUrlFromOidcDiscoveryUrl(oidcDiscoveryUrl) + "/users/" + getKeycloakUserIdByUsername(oidcDiscoveryUrl, userSession, userId) + "/groups",
            mapOf("max", MAX_ENTITY_GET_VALUE, "briefRepresentation", !returnOnlyBpcGroups),
            KeycloakGroupDto.class);

      if (returnOnlyBpcGroups) {
         groups = filterBpcGroups(groups);
      }

      return groups;
   }

   /**
    * Returns a new list; the input list is not modified.
    */
   private static List<KeycloakGroupDto> filterBpcGroups(List<KeycloakGroupDto> groups) {
      List<KeycloakGroupDto> filteredGroups = new ArrayList<>();
      return filterBpcGroups(groups, filteredGroups);
   }

   /**
    * Collects depth-first into result. A group with bpcgroup "true" is added together with its
    * whole subtree, and its descendants are not examined separately. A group without it is left
    * out, but its children are searched, so BPC groups below it become top-level entries of the
    * result. Example: A(no) > B(yes) > C(no) yields [B], with C still reachable as B's child.
    */
   private static List<KeycloakGroupDto> filterBpcGroups(List<KeycloakGroupDto> groups, List<KeycloakGroupDto> result) {
      for (KeycloakGroupDto group : groups) {
         if (isBpcGroup(group)) {
            result.add(group);
         } else if (group.getSubGroups() != null) {
            filterBpcGroups(group.getSubGroups(), result);
         }
      }

      return result;
   }

   private static boolean isBpcGroup(KeycloakGroupDto group) {
      if (group == null) {
         return false;
      }

      if (group.getAttributes() == null) {
         return false;
      }

      List<String> bpcGroupAttribute = group.getAttributes().get("bpcgroup");
      if (bpcGroupAttribute == null) {
         return false;
      }

      // Any list entry equal to "true" counts, and the comparison is case-sensitive, so "True" or
      // "1" do not. A missing attribute map or missing attribute also gives false.
      return bpcGroupAttribute.contains("true");
   }

   /**
    * Get a list of all Keycloak realm roles, which can be directly mapped or composite roles that, themselves, consists of multiple roles.
    *
    * @param oidcDiscoveryUrl the OIDC discovery endpoint URL that contains the region (i.e. Keycloak server) and realm.
    *                         See {@link de.solnotor.bpc.core.auth.OidcApi#fetchOidcPublicConfiguration(String)} for information about the OIDC discovery endpoint.
    * @param userSession      the currently logged-in user's session
    * @return a list of all realm roles
    */
   public static List<KeycloakRoleDto> getRealmRoles(String oidcDiscoveryUrl, UserSession userSession) throws InterruptedException,
                                                                                                              ExecutionException,
                                                                                                              TimeoutException,
                                                                                                              IOException,
                                                                                                              KeycloakException,
                                                                                                              RestWebServiceClientInitException {
      LOGGER.info("getRealmRoles oidcDiscoveryUrl={}, userSession={}", oidcDiscoveryUrl, userSession);
      // Unlike the user and group lists, no "max" parameter is sent here.
      return KeycloakApi.doGetRequestAsListOfDto(
            userSession,
            getServerUrlFromOidcDiscoveryUrl(oidcDiscoveryUrl) + "/roles",
            null,
            KeycloakRoleDto.class);
   }

   public static List<KeycloakRoleDto> getClientRoles(String oidcDiscoveryUrl,
                                                      UserSession userSession,
                                                      String clientId) throws InterruptedException,
                                                                              ExecutionException,
                                                                              TimeoutException,
                                                                              IOException,
                                                                              KeycloakException,
                                                                              RestWebServiceClientInitException {
      LOGGER.info("getClientRoles oidcDiscoveryUrl={}, userSession={}, clientId={}", oidcDiscoveryUrl, userSession, clientId);

      // Two requests: clientId is first resolved to the internal id. If it matches no client or
      // several, requireNonNull throws NullPointerException.
      String keycloakInternalClientId = requireNonNull(getClient(oidcDiscoveryUrl, userSession, clientId)).id();

      return KeycloakApi.doGetRequestAsListOfDto(
            userSession,
            getServerUrlFromOidcDiscoveryUrl(oidcDiscoveryUrl) + "/clients/" + keycloakInternalClientId + "/roles",
            null,
            KeycloakRoleDto.class);
   }

   public static List<KeycloakRoleDto> getRealmRoleMappedRoles(String oidcDiscoveryUrl,
                                                               UserSession userSession,
                                                               String roleName) throws InterruptedException,
                                                                                       ExecutionException,
                                                                                       TimeoutException,
                                                                                       IOException,
                                                                                       KeycloakException,
                                                                                       RestWebServiceClientInitException,
                                                                                       URISyntaxException {
      LOGGER.info("getRealmRoleMappedRoles oidcDiscoveryUrl={}, userSession={}, roleName={}", oidcDiscoveryUrl, userSession, roleName);

      // Returns the roles composited into the named realm role. The name is escaped because role
      // names may contain characters that are not valid in a path segment.
      return KeycloakApi.doGetRequestAsListOfDto(
            userSession,
            getServerUrlFromOidcDiscoveryUrl(oidcDiscoveryUrl) + "/roles/" + escapeUrlPathParameter(roleName) + "/composites",
            null,
            KeycloakRoleDto.class);
   }

   public static List<KeycloakRoleDto> getClientRoleMappedRoles(String oidcDiscoveryUrl,
                                                               UserSession userSession,
                                                               String clientId,
                                                               String roleName) throws InterruptedException,
                                                                                       ExecutionException,
                                                                                       TimeoutException,
                                                                                       IOException,
                                                                                       KeycloakException,
                                                                                       RestWebServiceClientInitException,
                                                                                       URISyntaxException {
      LOGGER.info("getClientRoleMappedRoles oidcDiscoveryUrl={}, userSession={}, clientId={}, roleName={}", oidcDiscoveryUrl, userSession, clientId, roleName);

      String keycloakInternalClientId = requireNonNull(getClient(oidcDiscoveryUrl, userSession, clientId)).id();

      return KeycloakApi.doGetRequestAsListOfDto(
            userSession,
            getServerUrlFromOidcDiscoveryUrl(oidcDiscoveryUrl) + "/clients/" + keycloakInternalClientId + "/roles/" + escapeUrlPathParameter(roleName) + "/composites",
            null,
            KeycloakRoleDto.class);
   }

   /**
    * Get the realm roles mapped to a user. If {@code returnComposites} is {@code true}, the effective roles including
    * those resolved from composite roles are returned.
    *
    * @param oidcDiscoveryUrl the OIDC discovery endpoint URL that contains the region (i.e. Keycloak server) and realm.
    *                         See {@link de.solnotor.bpc.core.auth.OidcApi#fetchOidcPublicConfiguration(String)} for information about the OIDC discovery endpoint.
    * @param userSession      the currently logged-in user's session
    * @return a list of the user's realm roles
    */
   public static List<KeycloakRoleDto> getUserRealmRoles(String oidcDiscoveryUrl, UserSession userSession, String userId, boolean returnComposites) throws InterruptedException,
                                                                                                                                              ExecutionException,
                                                                                                                                              TimeoutException,
                                                                                                                                              IOException,
                                                                                                                                              KeycloakException,
                                                                                                                                              RestWebServiceClientInitException,
                                                                                                                                              UserNotFoundException {
      LOGGER.info("getUserRealmRoles oidcDiscoveryUrl={}, userSession={}, userId={}", oidcDiscoveryUrl, userSession, userId);

      // returnComposites appends "/composite", which returns the effective roles including those
      // reached through composite roles. Without it only the directly mapped realm roles come
      // back.
      return KeycloakApi.doGetRequestAsListOfDto(
            userSession,
            getServerUrlFromOidcDiscoveryUrl(oidcDiscoveryUrl) + "/users/" + getKeycloakUserIdByUsername(oidcDiscoveryUrl, userSession, userId) + "/role-mappings/realm"
            + (returnComposites ? "/composite" : ""),
            null,
            KeycloakRoleDto.class);
   }

   public static List<KeycloakRoleDto> getUserClientRoles(String oidcDiscoveryUrl,
                                                          UserSession userSession,
                                                          String userId,
                                                          String clientId,
                                                          boolean returnComposites) throws InterruptedException,
                                                                                           ExecutionException,
                                                                                           TimeoutException,
                                                                                           IOException,
                                                                                           KeycloakException,
                                                                                           RestWebServiceClientInitException,
                                                                                           UserNotFoundException {
      LOGGER.info("getUserClientRoles oidcDiscoveryUrl={}, userSession={}, userId={}, clientId={}", oidcDiscoveryUrl, userSession, userId, clientId);

      // The client is resolved before the user, so an unknown clientId fails with
      // NullPointerException before the user name is checked.
      String keycloakInternalClientId = requireNonNull(getClient(oidcDiscoveryUrl, userSession, clientId)).id();

      return KeycloakApi.doGetRequestAsListOfDto(
            userSession,
            getServerUrlFromOidcDiscoveryUrl(oidcDiscoveryUrl) + "/users/" + getKeycloakUserIdByUsername(oidcDiscoveryUrl, userSession, userId) + "/role-mappings/clients/" +
            keycloakInternalClientId + (returnComposites ? "/composite" : ""),
            null,
            KeycloakRoleDto.class);
   }

   /**
    * Add an existing realm or client role to a user. If the role does not exist, it is automatically added as a
    * realm or client role depending on the {@code addAsRealmRole} parameter.
    *
    * @param oidcDiscoveryUrl the OIDC discovery endpoint URL that contains the region (i.e. Keycloak server) and realm.
    *                         See {@link de.solnotor.bpc.core.auth.OidcApi#fetchOidcPublicConfiguration(String)} for information about the OIDC discovery endpoint.
    * @param userSession      the currently logged-in user's session
    * @param userId           the user id or user name
    * @param clientId         the client id or client name
    * @param roleName         the role name
    * @param addAsRealmRole   if {@code true} and the role does not exist, add it as a realm role, otherwise add it as a client role.
    */
   public static void addRoleToUser(String oidcDiscoveryUrl,
                                    UserSession userSession,
                                    String userId,
                                    String clientId,
                                    String roleName,
                                    boolean addAsRealmRole) throws KeycloakException,
                                                                   ExecutionException,
                                                                   InterruptedException,
                                                                   RestWebServiceClientInitException,
                                                                   TimeoutException,
                                                                   IOException,
                                                                   UserNotFoundException {
      LOGGER.info("addRoleToUser oidcDiscoveryUrl={}, userSession={}, userId={}, clientId={}, roleName={}, addAsRealmRole={}",
                  oidcDiscoveryUrl, userSession, userId, clientId, roleName, addAsRealmRole);

      // Realm roles are tried before client roles, so a name that exists as both is assigned only
      // as the realm role.
      if (assignExistingRealmRoleToUser(oidcDiscoveryUrl, userSession, userId, roleName)) {
         return;
      }

      // clientId is resolved here even when the role will end up as a realm role, so it must name
      // exactly one client in every case.
      if (assignExistingClientRoleToUser(oidcDiscoveryUrl, userSession, userId, clientId, roleName)) {
         return;
      }

      // The role is created and then looked up again for the assignment; the boolean result of
      // that second assignment is not checked. If the assignment throws, the newly created role
      // remains.
      if (addAsRealmRole) {
         addRealmRole(oidcDiscoveryUrl, userSession, roleName);
         assignExistingRealmRoleToUser(oidcDiscoveryUrl, userSession, userId, roleName);
      } else {
         addClientRole(oidcDiscoveryUrl, userSession, clientId, roleName);
         assignExistingClientRoleToUser(oidcDiscoveryUrl, userSession, userId, clientId, roleName);
      }
   }

   public static void removeRoleFromUser(String oidcDiscoveryUrl,
                                         UserSession userSession,
                                         String userId,
                                         String clientId,
                                         String roleName) throws KeycloakException,
                                                                 ExecutionException,
                                                                 InterruptedException,
                                                                 RestWebServiceClientInitException,
                                                                 TimeoutException,
                                                                 IOException,
                                                                 UserNotFoundException,
                                                                 RoleNotFoundException {
      LOGGER.info("removeRoleFromUser oidcDiscoveryUrl={}, userSession={}, userId={}, clientId={}, roleName={}",
                  oidcDiscoveryUrl, userSession, userId, clientId, roleName);

      // Realm first: for a name that exists as both, only the realm mapping is removed. The
      // RoleNotFoundException below is thrown only when the role exists in neither place; whether
      // the user actually held it is not checked.
      if (removeExistingRealmRoleFromUser(oidcDiscoveryUrl, userSession, userId, roleName)) {
         return;
      }

      if (removeExistingClientRoleFromUser(oidcDiscoveryUrl, userSession, userId, clientId, roleName)) {
         return;
      }

      LOGGER.warn("Role '{}' was not found and therefore could not have been removed from the user '{}'.", roleName, userId);
      throw new RoleNotFoundException(roleName);
   }

   public static void addUserToGroup(String oidcDiscoveryUrl,
                                    UserSession userSession,
                                    String userId,
                                    String groupName,
                                    boolean filterGroups) throws IdentityManagerException,
                                                             IOException,
                                                             ExecutionException,
                                                             InterruptedException,
                                                             RestWebServiceClientInitException,
                                                             TimeoutException {
      LOGGER.info("addUserToGroup oidcDiscoveryUrl={}, userSession={}, userId={}, groupName={}",
                 oidcDiscoveryUrl, userSession, userId, groupName);

      KeycloakGroupDto group;
      try {
         // Only a missing group triggers creation. A duplicate name raises
         // IdentityManagerException, which is not caught here.
         group = getGroupByGroupName(oidcDiscoveryUrl, userSession, groupName, filterGroups);
      } catch (OrganisationNotFoundException onf) {
         // The new group is created at top level with bpcgroup "true", so the second lookup finds
         // it even when filterGroups is true.
         addGroup(oidcDiscoveryUrl, userSession, groupName, null, false);
         group = getGroupByGroupName(oidcDiscoveryUrl, userSession, groupName, filterGroups);
      }

      addUserToGroup(oidcDiscoveryUrl, userSession, userId, group);
   }

   public static void removeUserFromGroup(String oidcDiscoveryUrl,
                                         UserSession userSession,
                                         String userId,
                                         String groupName,
                                         boolean filterGroups) throws IdentityManagerException,
                                                                      IOException,
                                                                      ExecutionException,
                                                                      InterruptedException,
                                                                      RestWebServiceClientInitException,
                                                                      TimeoutException {
      LOGGER.info("removeUserFromGroup oidcDiscoveryUrl={}, userSession={}, userId={}, groupName={}",
                  oidcDiscoveryUrl, userSession, userId, groupName);

      // Unlike addUserToGroup, a missing group is not created, and OrganisationNotFoundException
      // propagates.
      KeycloakGroupDto group = getGroupByGroupName(oidcDiscoveryUrl, userSession, groupName, filterGroups);
      removeUserFromGroup(oidcDiscoveryUrl, userSession, userId, group);
   }

   /**
    * @param userId the user name (i.e. not the <i>id</i> for Keycloak).
    * */
   public static void updateUser(String oidcDiscoveryUrl,
                                 UserSession userSession,
                                 String userId,
                                 String firstName,
                                 String lastName,
                                 String email) throws UserNotFoundException,
                                                      KeycloakException,
                                                      IOException,
                                                      ExecutionException,
                                                      InterruptedException,
                                                      RestWebServiceClientInitException,
                                                      TimeoutException {
      LOGGER.info("updateUser oidcDiscoveryUrl={}, userSession={}, userId={}, firstName={}, lastName={}, email={}",
                  oidcDiscoveryUrl, userSession, userId, firstName, lastName, email);
      // The PUT body contains only these three fields, and null values are passed on as given.
      KeycloakApi.doPutRequest(
            userSession,
            getServerUrlFromOidcDiscoveryUrl(oidcDiscoveryUrl) + "/users/" + getKeycloakUserIdByUsername(oidcDiscoveryUrl, userSession, userId),
            null,
            mapOf("firstName", firstName,
                  "lastName", lastName,
                  "email", email));
   }

   /**
    * Update the user attributes. First name, last name and e-mail are taken from {@code userSession}.
    *
    * @param userId the user name (i.e. not the <i>id</i> for Keycloak).
    */
   @SuppressWarnings("unused")
   public static void updateUserAttributes(String oidcDiscoveryUrl,
                                           UserSession userSession,
                                           String userId,
                                           Map<String, Object> userAttributes) throws UserNotFoundException,
                                                                                      KeycloakException,
                                                                                      IOException,
                                                                                      ExecutionException,
                                                                                      InterruptedException,
                                                                                      RestWebServiceClientInitException,
                                                                                      TimeoutException {
      LOGGER.info("updateUserAttributes oidcDiscoveryUrl={}, userSession={}, userId={}, userAttributes={}",
                  oidcDiscoveryUrl, userSession, userId, userAttributes);
      KeycloakApi.doPutRequest(
            userSession,
            getServerUrlFromOidcDiscoveryUrl(oidcDiscoveryUrl) + "/users/" + getKeycloakUserIdByUsername(oidcDiscoveryUrl, userSession, userId),
            null,
            mapOf("attributes", userAttributes,
                  "firstName", userSession.getFirstName(),
                  "lastName", userSession.getLastName(),
                  "email", userSession.getEmail()));
   }

   /**
    * @param userId the user name (i.e. not the <i>id</i> for Keycloak).
    */
   public static void updateUserPassword(String oidcDiscoveryUrl,
                                         UserSession userSession,
                                         String userId,
                                         String newUserPassword) throws UserNotFoundException,
                                                                        KeycloakException,
                                                                        IOException,
                                                                        ExecutionException,
                                                                        InterruptedException,
                                                                        RestWebServiceClientInitException,
                                                                        TimeoutException {
      // The password itself is not written to the log; only "*" appears in its place.
      LOGGER.info("updateUserPassword oidcDiscoveryUrl={}, userSession={}, userId={}, newUserPassword=*",
                  oidcDiscoveryUrl, userSession, userId);
      // "temporary" false means the new password is not marked for change at the next login.
      KeycloakApi.doPutRequest(
            userSession,
            getServerUrlFromOidcDiscoveryUrl(oidcDiscoveryUrl) + "/users/" + getKeycloakUserIdByUsername(oidcDiscoveryUrl, userSession, userId) + "/reset-password",
            null,
            mapOf("value", newUserPassword, "type", "password", "temporary", false));
   }

   /**
    * @param userId the user name (i.e. not the <i>id</i> for Keycloak).
    */
   @SuppressWarnings("unused")
   public static void deleteUser(String oidcDiscoveryUrl,
                                 UserSession userSession,
                                 String userId) throws UserNotFoundException,
                                                       KeycloakException,
                                                       IOException,
                                                       ExecutionException,
                                                       InterruptedException,
                                                       RestWebServiceClientInitException,
                                                       TimeoutException {
      LOGGER.info("deleteUser oidcDiscoveryUrl={}, userSession={}, userId={}",
                  oidcDiscoveryUrl, userSession, userId);
      KeycloakApi.doDeleteRequest(
            userSession,
            getServerUrlFromOidcDiscoveryUrl(oidcDiscoveryUrl) + "/users/" + getKeycloakUserIdByUsername(oidcDiscoveryUrl, userSession, userId),
            null);
   }

   public static void createUser(String oidcDiscoveryUrl,
                                 UserSession userSession,
                                 String userId,
                                 String firstName,
                                 String lastName,
                                 String email,
                                 String password) throws UserNotFoundException,
                                                          KeycloakException,
                                                          ExecutionException,
                                                          InterruptedException,
                                                          RestWebServiceClientInitException,
                                                          TimeoutException {
      // The password is not logged; only "*" appears in its place.
      LOGGER.info("createUser oidcDiscoveryUrl={}, userSession={}, userId={}, firstName={}, lastName={}, email={}, password=*",
                  oidcDiscoveryUrl, userSession, userId, firstName, lastName, email);
      // New users are created enabled, with a non-temporary password credential. The user name is
      // sent as given, although lookups elsewhere lower-case it. There is no check for an existing
      // user before the request.
      KeycloakApi.doPostRequest(
            userSession,
            getServerUrlFromOidcDiscoveryUrl(oidcDiscoveryUrl) + "/users",
            null,
            mapOf("username", userId,
                  "firstName", firstName,
                  "lastName", lastName,
                  "email", email,
                  "enabled", true,
                  "credentials", listOf(mapOf("type", "password", "value", password, "temporary", false))));
   }

   /**
    * Maps a user name to the Keycloak-internal user id with one search request, so every helper
    * that targets a user pays this extra request. Zero or several matches raise
    * UserNotFoundException.
    */
   private static String getKeycloakUserIdByUsername(String oidcDiscoveryUrl,
                                                     UserSession userSession,
                                                     String username) throws KeycloakException,
                                                                             IOException,
                                                                             ExecutionException,
                                                                             InterruptedException,
                                                                             RestWebServiceClientInitException,
                                                                             TimeoutException,
                                                                             UserNotFoundException {
      KeycloakUserDto user = getUserByUserName(oidcDiscoveryUrl, userSession, username);
      if (user != null) {
         return user.id();
      } else {
         throw new UserNotFoundException(username);
      }
   }


   /**
    * Returns the users that match every entry of queryParameter exactly.
    */
   private static List<KeycloakUserDto> getUsersByFilter(String oidcDiscoveryUrl, UserSession userSession, Map<String, Object> queryParameter) throws KeycloakException,
                                                                                                                                                        IOException,
                                                                                                                                                        ExecutionException,
                                                                                                                                                        InterruptedException,
                                                                                                                                                        RestWebServiceClientInitException,
                                                                                                                                                        TimeoutException {
      LOGGER.info("getUsersByFilter oidcDiscoveryUrl={}, userSession=..., filter={}", oidcDiscoveryUrl, queryParameter);
      // The defaults are put first and queryParameter is merged over them, so a caller-supplied
      // "max" or "exact" wins. This requires mapOf to return a mutable map.
      Map<String, Object> userFilter = mapOf("max", MAX_ENTITY_GET_VALUE, "exact", true);
      userFilter.putAll(queryParameter);
      return KeycloakApi.doGetRequestAsListOfDto(
            userSession,
            getServerUrlFromOidcDiscoveryUrl(oidcDiscoveryUrl) + "/users",
            userFilter,
            KeycloakUserDto.class);
   }

   /**
    * Add a Keycloak realm role.
    *
    * @param roleName the role name
    */
   private static void addRealmRole(String oidcDiscoveryUrl, UserSession userSession, String roleName) throws KeycloakException,
                                                                                                              ExecutionException,
                                                                                                              InterruptedException,
                                                                                                              RestWebServiceClientInitException,
                                                                                                              TimeoutException {
      LOGGER.info("addRealmRole oidcDiscoveryUrl={}, userSession={}, roleName={}", oidcDiscoveryUrl, userSession, roleName);

      KeycloakRoleDto roleDto = new KeycloakRoleDto(null, roleName, "Automatically added via BPC API", false);
      KeycloakApi.doPostRequest(
            userSession,
            getServerUrlFromOidcDiscoveryUrl(oidcDiscoveryUrl) + "/roles",
            null,
            convertPojoToMap(roleDto));
   }

   /**
    * Add a Keycloak client role.
    *
    * @param roleName the role name
    */
   private static void addClientRole(String oidcDiscoveryUrl, UserSession userSession, String clientId, String roleName) throws KeycloakException,
                                                                                                                                ExecutionException,
                                                                                                                                InterruptedException,
                                                                                                                                RestWebServiceClientInitException,
                                                                                                                                TimeoutException,
                                                                                                                                IOException {
      LOGGER.info("addClientRole oidcDiscoveryUrl={}, userSession={}, clientId={}, roleName={}", oidcDiscoveryUrl, userSession, clientId, roleName);

      // clientId is resolved first; if it does not identify exactly one client,
      // NullPointerException is thrown before anything is created.
      String keycloakInternalClientId = requireNonNull(getClient(oidcDiscoveryUrl, userSession, clientId)).id();

      KeycloakRoleDto roleDto = new KeycloakRoleDto(null, roleName, "Automatically added via BPC API", true);
      KeycloakApi.doPostRequest(
            userSession,
            getServerUrlFromOidcDiscoveryUrl(oidcDiscoveryUrl) + "/clients/" + keycloakInternalClientId + "/roles",
            null,
            convertPojoToMap(roleDto));
   }



   /**
    * If a role <i>name</i> is not yet used as a realm or client role, add it as a new realm or client role depending on {@code addAsRealmRole}.
    * If the role already exists, an exception is thrown.
    *
    * @param userSession the currently logged-in session
    * @param clientId the client UUID or name, which should be used for a <b>new</b> client role if {@code addAsRealmRole} is {@code false}
    * @param roleName the name of the <b>new</b> role
    * @param addAsRealmRole if {@code true} and the role does not exist, add it a realm role, otherwise as a client role to {@code clientId}
    */
   @SuppressWarnings("unused")
   public static void addRole(String oidcDiscoveryUrl,
                              UserSession userSession,
                              String clientId,
                              String roleName,
                              boolean addAsRealmRole) throws IdentityManagerException,
                                                             ExecutionException,
                                                             InterruptedException,
                                                             RestWebServiceClientInitException,
                                                             TimeoutException,
                                                             IOException {

      // Existence is checked in both places before creating. A name already used as a realm role
      // is rejected even when a client role is requested, and the reverse. clientId must resolve
      // to one client in either case, because the client roles are always listed.
      try {
         getRealmRoleByName(oidcDiscoveryUrl, userSession, roleName);
         throw new RoleAlreadyExistsException(roleName);
      } catch (RoleNotFoundException e) {
         // role does not exist as realm role -> continue
      }

      try {
         getClientRoleByName(oidcDiscoveryUrl, userSession, clientId, roleName);
         throw new RoleAlreadyExistsException(roleName);
      } catch (RoleNotFoundException e) {
         // role does not exist as client role -> continue
      }

      if (addAsRealmRole) {
         addRealmRole(oidcDiscoveryUrl, userSession, roleName);
      } else {
         addClientRole(oidcDiscoveryUrl, userSession, clientId, roleName);
      }
   }

   private static void deleteRealmRole(String oidcDiscoveryUrl, UserSession userSession, String roleName) throws KeycloakException,
                                                                                                                 ExecutionException,
                                                                                                                 InterruptedException,
                                                                                                                 RestWebServiceClientInitException,
                                                                                                                 TimeoutException,
                                                                                                                 URISyntaxException {
      LOGGER.info("deleteRealmRole oidcDiscoveryUrl={}, userSession={}, roleName={}", oidcDiscoveryUrl, userSession, roleName);

      KeycloakApi.doDeleteRequest(
            userSession,
            getServerUrlFromOidcDiscoveryUrl(oidcDiscoveryUrl) + "/roles/" + escapeUrlPathParameter(roleName),
            null);
   }

   private static void deleteClientRole(String oidcDiscoveryUrl, UserSession userSession, String clientId, String roleName) throws KeycloakException,
                                                                                                                                    ExecutionException,
                                                                                                                                    InterruptedException,
                                                                                                                                    RestWebServiceClientInitException,
                                                                                                                                    TimeoutException,
                                                                                                                                    IOException,
                                                                                                                                    URISyntaxException {
      LOGGER.info("deleteClientRole oidcDiscoveryUrl={}, userSession={}, clientId={}, roleName={}", oidcDiscoveryUrl, userSession, clientId, roleName);

      String keycloakInternalClientId = requireNonNull(getClient(oidcDiscoveryUrl, userSession, clientId)).id();

      KeycloakApi.doDeleteRequest(
            userSession,
            getServerUrlFromOidcDiscoveryUrl(oidcDiscoveryUrl) + "/clients/" + keycloakInternalClientId + "/roles/" + escapeUrlPathParameter(roleName),
            null);
   }

   /**
    * Delete a Keycloak realm or client role with {@code roleName}, e.g. "some-role". Since it is not known a priori if the {@code roleName} is a realm or client role,
    * we first check if it exists as a realm role and, if this is not the case, check for a client role. If the role could be found, delete the realm or client role,
    * otherwise throw an exception.
    *
    * @param oidcDiscoveryUrl the OIDC discovery endpoint URL that contains the region (i.e. Keycloak server) and realm.
    *                         See {@link de.solnotor.bpc.core.auth.OidcApi#fetchOidcPublicConfiguration(String)} for information about the OIDC discovery endpoint.
    * @param userSession      the logged-in user's session
    * @param clientId         the client id
    * @param roleName         the name of the role
    * @throws IdentityManagerException if the role could not be found as realm or client role
    */
   @SuppressWarnings("unused")
   public static void deleteRole(String oidcDiscoveryUrl,
                                 UserSession userSession,
                                 String clientId,
                                 String roleName) throws IdentityManagerException,
                                                         ExecutionException,
                                                         InterruptedException,
                                                         RestWebServiceClientInitException,
                                                         TimeoutException,
                                                         IOException,
                                                         URISyntaxException {
      // Realm first: for a name present as both a realm and a client role, only the realm role is
      // deleted.
      try {
         // The lookup only decides which endpoint to call; the delete itself uses the escaped
         // name.
         getRealmRoleByName(oidcDiscoveryUrl, userSession, roleName);
         deleteRealmRole(oidcDiscoveryUrl, userSession, roleName);
         return;
      } catch (RoleNotFoundException e) {
         // role does not exist as realm role -> continue
      }

      try {
         getClientRoleByName(oidcDiscoveryUrl, userSession, clientId, roleName);
         deleteClientRole(oidcDiscoveryUrl, userSession, clientId, roleName);
         return;
      } catch (RoleNotFoundException e) {
         // role does not exist as client role -> continue
      }

      // if we come here, the role was neither found as a realm nor client role
      throw new RoleNotFoundException(roleName);
   }

   /**
    * Find the realm role with the specified name and assign it to the user.
    *
    * @return {@code true} if the role could be found and was assigned to the user, {@code false} otherwise
    */
   private static boolean assignExistingRealmRoleToUser(String oidcDiscoveryUrl,
                                                        UserSession userSession,
                                                        String userId,
                                                        String roleName) throws KeycloakException,
                                                                                ExecutionException,
                                                                                InterruptedException,
                                                                                RestWebServiceClientInitException,
                                                                                TimeoutException,
                                                                                IOException,
                                                                                UserNotFoundException {
      // Only a RoleNotFoundException from the lookup maps to false; failures of the assignment
      // request itself propagate.
      try {
         KeycloakRoleDto realmRole = getRealmRoleByName(oidcDiscoveryUrl, userSession, roleName);
         addRealmRoleToUser(oidcDiscoveryUrl, userSession, userId, realmRole);
         return true;
      } catch (RoleNotFoundException e) {
         return false;
      }
   }

   /**
    * Find the client role with the specified name and assign it to the user.
    *
    * @param clientId the client UUID or name
    * @return {@code true} if the role could be found and was assigned to the user, {@code false} otherwise
    */
   private static boolean assignExistingClientRoleToUser(String oidcDiscoveryUrl,
                                                         UserSession userSession,
                                                         String userId,
                                                         String clientId,
                                                         String roleName) throws KeycloakException,
                                                                                 IOException,
                                                                                 ExecutionException,
                                                                                 InterruptedException,
                                                                                 RestWebServiceClientInitException,
                                                                                 TimeoutException,
                                                                                 UserNotFoundException {
      try {
         KeycloakRoleDto clientRole = getClientRoleByName(oidcDiscoveryUrl, userSession, clientId, roleName);
         addClientRoleToUser(oidcDiscoveryUrl, userSession, clientId, userId, clientRole);
         return true;
      } catch (RoleNotFoundException e) {
         return false;
      }
   }

   /**
    * Assign a realm role to a user.
    */
   private static void addRealmRoleToUser(String oidcDiscoveryUrl,
                                          UserSession userSession,
                                          String userId,
                                          KeycloakRoleDto role) throws KeycloakException,
                                                                          ExecutionException,
                                                                          InterruptedException,
                                                                          RestWebServiceClientInitException,
                                                                          TimeoutException,
                                                                          IOException,
                                                                          UserNotFoundException {
      LOGGER.info("addRealmRoleToUser oidcDiscoveryUrl={}, userSession={}, userId={}, role={}", oidcDiscoveryUrl, userSession, userId, role);

      // The endpoint takes an array of role representations, so the single role is wrapped in a
      // list.
      List<KeycloakRoleDto> roleList = new ArrayList<>();
      roleList.add(role);
      KeycloakApi.doPostRequest(
            userSession,
            getServerUrlFromOidcDiscoveryUrl(oidcDiscoveryUrl) + "/users/" + getKeycloakUserIdByUsername(oidcDiscoveryUrl, userSession, userId) + "/role-mappings/realm",
            null,
            json(roleList));
   }

   /**
    * Add a client role {@code role} to the client with {@code clientId} and user with {@code userId}, i.e. the user can access all entities (e.g. endpoints) of the Keycloak client
    * for which the role has been set up.
    *
    * @param oidcDiscoveryUrl the OIDC discovery endpoint URL that contains the region (i.e. Keycloak server) and realm.
    *                         See {@link de.solnotor.bpc.core.auth.OidcApi#fetchOidcPublicConfiguration(String)} for information about the OIDC discovery endpoint.
    * @param clientId         the client UUID or name to which the user should be associated.
    * @param userId           the user name
    * @param role             the role to add
    */
   private static void addClientRoleToUser(String oidcDiscoveryUrl,
                                           UserSession userSession,
                                           String clientId,
                                           String userId,
                                           KeycloakRoleDto role) throws UserNotFoundException,
                                                                        KeycloakException,
                                                                        IOException,
                                                                        ExecutionException,
                                                                        InterruptedException,
                                                                        RestWebServiceClientInitException,
                                                                        TimeoutException {
      LOGGER.info("addClientRoleToUser oidcDiscoveryUrl={}, userSession={}, clientId={}, userId={}, role={}", oidcDiscoveryUrl, userSession, clientId, userId, role);

      // The client is resolved a second time here, because getClientRoleByName in the caller
      // already resolved the same clientId.
      String keycloakInternalClientId = requireNonNull(getClient(oidcDiscoveryUrl, userSession, clientId)).id();

      List<KeycloakRoleDto> roleList = new ArrayList<>();
      roleList.add(role);
      KeycloakApi.doPostRequest(
            userSession,
            getServerUrlFromOidcDiscoveryUrl(oidcDiscoveryUrl) + "/users/" + getKeycloakUserIdByUsername(oidcDiscoveryUrl, userSession, userId) + "/role-mappings/clients/" +
            keycloakInternalClientId,
            null,
            json(roleList));
   }

   /**
    * Remove the realm role with the specified name from the user.
    *
    * @return {@code true} if the role could be found and was removed from the user, {@code false} otherwise
    */
   private static boolean removeExistingRealmRoleFromUser(String oidcDiscoveryUrl,
                                                          UserSession userSession,
                                                          String userId,
                                                          String roleName) throws KeycloakException,
                                                                                   ExecutionException,
                                                                                   InterruptedException,
                                                                                   RestWebServiceClientInitException,
                                                                                   TimeoutException,
                                                                                   IOException,
                                                                                   UserNotFoundException {
      try {
         KeycloakRoleDto realmRole = getRealmRoleByName(oidcDiscoveryUrl, userSession, roleName);
         removeRealmRoleFromUser(oidcDiscoveryUrl, userSession, userId, realmRole);
         return true;
      } catch (RoleNotFoundException e) {
         return false;
      }
   }

   /**
    * Remove the client role with the specified name from the user.
    *
    * @param clientId the client UUID or name
    * @return {@code true} if the role could be found and was removed from the user, {@code false} otherwise
    */
   private static boolean removeExistingClientRoleFromUser(String oidcDiscoveryUrl,
                                                           UserSession userSession,
                                                           String userId,
                                                           String clientId,
                                                           String roleName) throws KeycloakException,
                                                                                   IOException,
                                                                                   ExecutionException,
                                                                                   InterruptedException,
                                                                                   RestWebServiceClientInitException,
                                                                                   TimeoutException,
                                                                                   UserNotFoundException {
      try {
         KeycloakRoleDto clientRole = getClientRoleByName(oidcDiscoveryUrl, userSession, clientId, roleName);
         removeClientRoleFromUser(oidcDiscoveryUrl, userSession, clientId, userId, clientRole);
         return true;
      } catch (RoleNotFoundException e) {
         return false;
      }
   }

   /**
    * Remove a realm role from a user.
    */
   private static void removeRealmRoleFromUser(String oidcDiscoveryUrl,
                                               UserSession userSession,
                                               String userId,
                                               KeycloakRoleDto role) throws KeycloakException,
                                                                               ExecutionException,
                                                                               InterruptedException,
                                                                               RestWebServiceClientInitException,
                                                                               TimeoutException,
                                                                               IOException,
                                                                               UserNotFoundException {
      LOGGER.info("removeRealmRoleFromUser oidcDiscoveryUrl={}, userSession={}, userId={}, role={}", oidcDiscoveryUrl, userSession, userId, role);

      List<KeycloakRoleDto> roleList = new ArrayList<>();
      roleList.add(role);
      // A DELETE with a JSON body that lists the roles to unmap.
      KeycloakApi.doDeleteRequest(
            userSession,
            getServerUrlFromOidcDiscoveryUrl(oidcDiscoveryUrl) + "/users/" + getKeycloakUserIdByUsername(oidcDiscoveryUrl, userSession, userId) + "/role-mappings/realm",
            null,
            json(roleList));
   }

   /**
    * Remove a client role {@code role} from the client with {@code clientId} and user with {@code userId}, i.e. the user can no longer access (some) entities (e.g. endpoints) of
    * the Keycloak client.
    *
    * @param oidcDiscoveryUrl the OIDC discovery endpoint URL that contains the region (i.e. Keycloak server) and realm.
    *                         See {@link de.solnotor.bpc.core.auth.OidcApi#fetchOidcPublicConfiguration(String)} for information about the OIDC discovery endpoint.
    * @param clientId         the client UUID or name the role belongs to.
    * @param userId           the user name
    * @param role             the role to remove
    */
   private static void removeClientRoleFromUser(String oidcDiscoveryUrl,
                                                UserSession userSession,
                                                String clientId,
                                                String userId,
                                                KeycloakRoleDto role) throws UserNotFoundException,
                                                                             KeycloakException,
                                                                             IOException,
                                                                             ExecutionException,
                                                                             InterruptedException,
                                                                             RestWebServiceClientInitException,
                                                                             TimeoutException {
      LOGGER.info("removeClientRoleFromUser oidcDiscoveryUrl={}, userSession={}, clientId={}, userId={}, role={}", oidcDiscoveryUrl, userSession, clientId, userId, role);

      // The same second client resolution as in addClientRoleToUser.
      String keycloakInternalClientId = requireNonNull(getClient(oidcDiscoveryUrl, userSession, clientId)).id();

      List<KeycloakRoleDto> roleList = new ArrayList<>();
      roleList.add(role);
      KeycloakApi.doDeleteRequest(
            userSession,
            getServerUrlFromOidcDiscoveryUrl(oidcDiscoveryUrl) + "/users/" + getKeycloakUserIdByUsername(oidcDiscoveryUrl, userSession, userId) + "/role-mappings/clients/" +
            keycloakInternalClientId,
            null,
            json(roleList));
   }

   /**
    * Add a group with the specified {@code groupName} to the Keycloak default groups.
    *
    * @param oidcDiscoveryUrl        the OIDC discovery endpoint URL that contains the region (i.e. Keycloak server) and realm.
    *                                See {@link de.solnotor.bpc.core.auth.OidcApi#fetchOidcPublicConfiguration(String)} for information about the OIDC discovery endpoint.
    * @param userSession             the currently logged-in user's session
    * @param groupName               the name of the group
    * @param parentGroupName         the Keycloak default group name to add the child group to
    * @param listOnlyBpcGroups       if {@code true}, look up the parent group only among Keycloak default groups for which the single-valued <code>bpcgroup</code> attribute is set to "true"
    */
   @SuppressWarnings("unused")
   public static void addGroup(String oidcDiscoveryUrl,
                               UserSession userSession,
                               String groupName,
                               String parentGroupName,
                               boolean listOnlyBpcGroups) throws IdentityManagerException,
                                                                 ExecutionException,
                                                                 InterruptedException,
                                                                 RestWebServiceClientInitException,
                                                                 TimeoutException,
                                                                 IOException {
      LOGGER.info("addGroup oidcDiscoveryUrl={}, userSession={}, groupName={}, parentGroupName={}, listOnlyBpcGroups={}",
                  oidcDiscoveryUrl, userSession, groupName, parentGroupName, listOnlyBpcGroups);

      // New groups always get bpcgroup "true", which makes them visible to BPC-filtered lookups.
      // They also get a fixed description and start with subGroupCount 0 and no children.
      KeycloakGroupDto groupDto = new KeycloakGroupDto(null,
                                                       groupName,
                                                       Map.of("bpcgroup", List.of("true"), "description", List.of("Automatically added via BPC API")),
                                                       0,
                                                       List.of());

      String url = getServerUrlFromOidcDiscoveryUrl(oidcDiscoveryUrl) + "/groups";
      // A null or empty parentGroupName creates a top-level group. Otherwise the parent must exist
      // and be unique under the listOnlyBpcGroups filter, or the lookup throws before anything is
      // created.
      if (!StringUtil.isNullOrEmpty(parentGroupName)) {
         KeycloakGroupDto parentGroup = getGroupByGroupName(oidcDiscoveryUrl, userSession, parentGroupName, listOnlyBpcGroups);
         url = url + "/" + parentGroup.getId() + "/children";
      }

      KeycloakApi.doPostRequest(
            userSession,
            url,
            null,
            convertPojoToMap(groupDto));
   }

   private static void addUserToGroup(String oidcDiscoveryUrl,
                               UserSession userSession,
                               String userId,
                               @NotNull KeycloakGroupDto group) throws KeycloakException,
                                                              ExecutionException,
                                                              InterruptedException,
                                                              RestWebServiceClientInitException,
                                                              TimeoutException,
                                                              IOException,
                                                              UserNotFoundException {
      LOGGER.info("addUserToGroup oidcDiscoveryUrl={}, userSession={}, userId={}, group={}", oidcDiscoveryUrl, userSession, userId, group);
      // Membership is set by the URL alone; the body is an empty JSON object.
      KeycloakApi.doPutRequest(
            userSession,
            getServerUrlFromOidcDiscoveryUrl(oidcDiscoveryUrl) + "/users/" + getKeycloakUserIdByUsername(oidcDiscoveryUrl, userSession, userId) + "/groups/" + group.getId(),
            null,
            new HashMap<>());
   }

   private static void removeUserFromGroup(String oidcDiscoveryUrl,
                                           UserSession userSession,
                                           String userId,
                                           @NotNull KeycloakGroupDto group) throws KeycloakException,
                                                                          ExecutionException,
                                                                          InterruptedException,
                                                                          RestWebServiceClientInitException,
                                                                          TimeoutException,
                                                                          IOException,
                                                                          UserNotFoundException {
      LOGGER.info("removeUserFromGroup oidcDiscoveryUrl={}, userSession={}, userId={}, group={}", oidcDiscoveryUrl, userSession, userId, group);
      KeycloakApi.doDeleteRequest(
            userSession,
            getServerUrlFromOidcDiscoveryUrl(oidcDiscoveryUrl) + "/users/" + getKeycloakUserIdByUsername(oidcDiscoveryUrl, userSession, userId) + "/groups/" + group.getId(),
            null);
   }

   /**
    * Adds an existing realm or client role to a Keycloak group.
    *
    * @param oidcDiscoveryUrl the OIDC discovery endpoint URL that contains the region (i.e. Keycloak server) and realm.
    *                         See {@link de.solnotor.bpc.core.auth.OidcApi#fetchOidcPublicConfiguration(String)} for information about the OIDC discovery endpoint.
    * @param userSession      the currently logged-in user's session
    * @param groupName        the name of the group
    * @param clientId         the client id used to look up the role if it is not a realm role
    * @param roleName         the role name
    */
   public static void addRoleToGroup(String oidcDiscoveryUrl,
                                     UserSession userSession,
                                     String groupName,
                                     String clientId,
                                     String roleName,
                                     boolean filterBpcGroups) throws IdentityManagerException,
                                                                     ExecutionException,
                                                                     InterruptedException,
                                                                     RestWebServiceClientInitException,
                                                                     TimeoutException,
                                                                     IOException {
      LOGGER.info("addRoleToGroup oidcDiscoveryUrl={}, userSession={}, groupName={}, roleName={}",
                  oidcDiscoveryUrl, userSession, groupName, roleName);

      // The group is resolved before the role, so a missing or duplicate group fails before any
      // role lookup.
      KeycloakGroupDto group = getGroupByGroupName(oidcDiscoveryUrl, userSession, groupName, filterBpcGroups);

      try {
         // Realm first: a name that exists as both a realm and a client role is mapped only as the
         // realm role.
         KeycloakRoleDto realmRole = getRealmRoleByName(oidcDiscoveryUrl, userSession, roleName);
         List<KeycloakRoleDto> roles = List.of(realmRole);

         KeycloakApi.doPostRequest(
               userSession,
               getServerUrlFromOidcDiscoveryUrl(oidcDiscoveryUrl) + "/groups/" + group.getId() + "/role-mappings/realm",
               null,
               json(roles));
         return;
      } catch (RoleNotFoundException e) {
         // role does not exist as realm role -> continue
      }

      try {
         KeycloakRoleDto clientRole = getClientRoleByName(oidcDiscoveryUrl, userSession, clientId, roleName);
         List<KeycloakRoleDto> roles = List.of(clientRole);

         // Resolved again to build the URL, although getClientRoleByName has already resolved the
         // same clientId.
         String keycloakInternalClientId = requireNonNull(getClient(oidcDiscoveryUrl, userSession, clientId)).id();

         KeycloakApi.doPostRequest(
               userSession,
               getServerUrlFromOidcDiscoveryUrl(oidcDiscoveryUrl) + "/groups/" + group.getId() + "/role-mappings/clients/" + keycloakInternalClientId,
               null,
               json(roles));
         return;
      } catch (RoleNotFoundException e) {
         // role does not exist as client role -> continue
      }

      // if we come here, the role was neither found as a realm nor client role
      LOGGER.warn("Role '{}' not found in realm or client '{}'.", roleName, clientId);
      throw new RoleNotFoundException(roleName);
   }

   /**
    * Adds an existing realm or client role as a composite realm or client role to the base role.
    * @param roleName        the name of the base role
    * @param mappedRoleName  the name of the composite role
    */
   @SuppressWarnings("unused")
   public static void addRoleMappedRole(String oidcDiscoveryUrl,
                                 UserSession userSession,
                                 String clientId,
                                 String roleName,
                                 String mappedRoleName) throws KeycloakException,
                                                               ExecutionException,
                                                               InterruptedException,
                                                               RestWebServiceClientInitException,
                                                               TimeoutException,
                                                               IOException,
                                                               URISyntaxException,
                                                               RoleNotFoundException {
      LOGGER.info("addRoleMappedRole oidcDiscoveryUrl={}, userSession={}, roleName={}, mappedRoleName={}",
                  oidcDiscoveryUrl, userSession, roleName, mappedRoleName);

      String roleUrl;

      // The base role is resolved realm-first only to pick the composites URL; its DTO is not
      // used.
      try {
         getRealmRoleByName(oidcDiscoveryUrl, userSession, roleName);
         roleUrl = getServerUrlFromOidcDiscoveryUrl(oidcDiscoveryUrl) + "/roles/" + escapeUrlPathParameter(roleName) + "/composites";
      } catch (RoleNotFoundException e) {
         try {
            getClientRoleByName(oidcDiscoveryUrl, userSession, clientId, roleName);

            String keycloakInternalClientId = requireNonNull(getClient(oidcDiscoveryUrl, userSession, clientId)).id();

            roleUrl = getServerUrlFromOidcDiscoveryUrl(oidcDiscoveryUrl) + "/clients/" + keycloakInternalClientId + "/roles/" + escapeUrlPathParameter(roleName) + "/composites";
         } catch (RoleNotFoundException ex) {
            LOGGER.warn("Base role '{}' not found in realm or client '{}'.", roleName, clientId);
            throw ex;
         }
      }

      // The mapped role is resolved independently, realm-first, against the same clientId. A realm
      // base role can therefore receive a client composite, and the reverse.
      try {
         KeycloakRoleDto mappedRealmRole = getRealmRoleByName(oidcDiscoveryUrl, userSession, mappedRoleName);

         KeycloakApi.doPostRequest(
            userSession,
            roleUrl,
            null,
            json(List.of(mappedRealmRole)));
         return;
      } catch (RoleNotFoundException e) {
         // role does not exist as realm role -> continue
      }

      try {
         KeycloakRoleDto mappedClientRole = getClientRoleByName(oidcDiscoveryUrl, userSession, clientId, mappedRoleName);

         KeycloakApi.doPostRequest(
            userSession,
            roleUrl,
            null,
            json(List.of(mappedClientRole)));
         return;
      } catch (RoleNotFoundException e) {
         // role does not exist as client role -> continue
      }

      // if we come here, the role was neither found as a realm nor client role
      LOGGER.warn("Mapped role '{}' not found in realm or client '{}'.", mappedRoleName, clientId);
      throw new RoleNotFoundException(mappedRoleName);
   }

   /**
    * Removes an existing realm or client role from a Keycloak group.
    *
    * @param oidcDiscoveryUrl the OIDC discovery endpoint URL that contains the region (i.e. Keycloak server) and realm.
    *                         See {@link de.solnotor.bpc.core.auth.OidcApi#fetchOidcPublicConfiguration(String)} for information about the OIDC discovery endpoint.
    * @param userSession      the currently logged-in user's session
    * @param groupName        the name of the group
    * @param clientId         the client id used to look up the role if it is not a realm role
    * @param roleName         the role name
    */
   @SuppressWarnings("unused")
   public static void removeRoleFromGroup(String oidcDiscoveryUrl,
                                          UserSession userSession,
                                          String groupName,
                                          String clientId,
                                          String roleName,
                                          boolean filterBpcGroups) throws IdentityManagerException,
                                                                          ExecutionException,
                                                                          InterruptedException,
                                                                          RestWebServiceClientInitException,
                                                                          TimeoutException,
                                                                          IOException {
      LOGGER.info("removeRoleFromGroup oidcDiscoveryUrl={}, userSession={}, groupName={}, roleName={}",
                  oidcDiscoveryUrl, userSession, groupName, roleName);

      // The group is resolved first; roles are then resolved realm-first, in the same order as in
      // addRoleToGroup.
      KeycloakGroupDto group = getGroupByGroupName(oidcDiscoveryUrl, userSession, groupName, filterBpcGroups);

      try {
         KeycloakRoleDto realmRole = getRealmRoleByName(oidcDiscoveryUrl, userSession, roleName);
         List<KeycloakRoleDto> roles = List.of(realmRole);

         KeycloakApi.doDeleteRequest(
               userSession,
               getServerUrlFromOidcDiscoveryUrl(oidcDiscoveryUrl) + "/groups/" + group.getId() + "/role-mappings/realm",
               null,
               json(roles));
         return;
      } catch (RoleNotFoundException e) {
         // role does not exist as realm role -> continue
      }

      try {
         KeycloakRoleDto clientRole = getClientRoleByName(oidcDiscoveryUrl, userSession, clientId, roleName);
         List<KeycloakRoleDto> roles = List.of(clientRole);

         String keycloakInternalClientId = requireNonNull(getClient(oidcDiscoveryUrl, userSession, clientId)).id();

         KeycloakApi.doDeleteRequest(
               userSession,
               getServerUrlFromOidcDiscoveryUrl(oidcDiscoveryUrl) + "/groups/" + group.getId() + "/role-mappings/clients/" + keycloakInternalClientId,
               null,
               json(roles));
         return;
      } catch (RoleNotFoundException e) {
         // role does not exist as client role
      }

      // if we come here, the role was neither found as a realm nor client role
      LOGGER.warn("Role '{}' not found in realm or client '{}'.", roleName, clientId);
      throw new RoleNotFoundException(roleName);
   }

   /**
    * Removes an existing realm or client role from the composites of the base role.
    *
    * @param roleName        the name of the base role
    * @param mappedRoleName  the name of the composite role
    */
   @SuppressWarnings("unused")
   public static void deleteRoleMappedRole(String oidcDiscoveryUrl,
                                           UserSession userSession,
                                           String clientId,
                                           String roleName,
                                           String mappedRoleName) throws KeycloakException,
                                                                         ExecutionException,
                                                                         InterruptedException,
                                                                         RestWebServiceClientInitException,
                                                                         TimeoutException,
                                                                         IOException,
                                                                         URISyntaxException,
                                                                         RoleNotFoundException {
      LOGGER.info("deleteRoleMappedRole oidcDiscoveryUrl={}, userSession={}, roleName={}, mappedRoleName={}",
                  oidcDiscoveryUrl, userSession, roleName, mappedRoleName);

      String roleUrl;

      // The base and mapped roles are resolved in the same order as in addRoleMappedRole.
      try {
         getRealmRoleByName(oidcDiscoveryUrl, userSession, roleName);
         roleUrl = getServerUrlFromOidcDiscoveryUrl(oidcDiscoveryUrl) + "/roles/" + escapeUrlPathParameter(roleName) + "/composites";
      } catch (RoleNotFoundException e) {
         try {
            getClientRoleByName(oidcDiscoveryUrl, userSession, clientId, roleName);

            String keycloakInternalClientId = requireNonNull(getClient(oidcDiscoveryUrl, userSession, clientId)).id();

            roleUrl = getServerUrlFromOidcDiscoveryUrl(oidcDiscoveryUrl) + "/clients/" + keycloakInternalClientId + "/roles/" + escapeUrlPathParameter(roleName) + "/composites";
         } catch (RoleNotFoundException ex) {
            LOGGER.warn("Base role '{}' not found in realm or client '{}'.", roleName, clientId);
            throw ex;
         }
      }

      try {
         KeycloakRoleDto mappedRealmRole = getRealmRoleByName(oidcDiscoveryUrl, userSession, mappedRoleName);

         KeycloakApi.doDeleteRequest(
            userSession,
            roleUrl,
            null,
            json(List.of(mappedRealmRole)));
         return;
      } catch (RoleNotFoundException e) {
         // role does not exist as realm role -> continue
      }

      try {
         KeycloakRoleDto mappedClientRole = getClientRoleByName(oidcDiscoveryUrl, userSession, clientId, mappedRoleName);

         KeycloakApi.doDeleteRequest(
            userSession,
            roleUrl,
            null,
            json(List.of(mappedClientRole)));
         return;
      } catch (RoleNotFoundException e) {
         // role does not exist as client role -> continue
      }

      // if we come here, the role was neither found as a realm nor client role
      LOGGER.warn("Mapped role '{}' not found in realm or client '{}'.", mappedRoleName, clientId);
      throw new RoleNotFoundException(mappedRoleName);
   }

   /**
    * Deletes a Keycloak default group.
    *
    * @param oidcDiscoveryUrl   the OIDC discovery endpoint URL that contains the region (i.e. Keycloak server) and realm.
    *                           See {@link de.solnotor.bpc.core.auth.OidcApi#fetchOidcPublicConfiguration(String)} for information about the OIDC discovery endpoint.
    * @param userSession        the currently logged-in user's session
    * @param groupName          the name of the group
    * @param removeOnlyBpcGroup if {@code true}, remove only Keycloak default groups for which the single-valued <code>bpcgroup</code> attribute is set to "true"
    */
   public static void deleteGroup(String oidcDiscoveryUrl,
                                  UserSession userSession,
                                  String groupName,
                                  boolean removeOnlyBpcGroup) throws IdentityManagerException,
                                                                     IOException,
                                                                     ExecutionException,
                                                                     InterruptedException,
                                                                     RestWebServiceClientInitException,
                                                                     TimeoutException {
      LOGGER.info("deleteGroup oidcDiscoveryUrl={}, userSession={}, groupName={}, onlyShowBpcGroups={}",
                  oidcDiscoveryUrl, userSession, groupName, removeOnlyBpcGroup);

      // With removeOnlyBpcGroup true, the name is searched in the filtered tree. That tree still
      // contains non-BPC groups nested below a BPC group (see getGroupByGroupName). The deletion
      // is by internal id.
      KeycloakGroupDto group = getGroupByGroupName(oidcDiscoveryUrl, userSession, groupName, removeOnlyBpcGroup);

      KeycloakApi.doDeleteRequest(
            userSession,
            getServerUrlFromOidcDiscoveryUrl(oidcDiscoveryUrl) + "/groups/" + group.getId(),
            null);
   }

   /**
    * Get a list of all Keycloak users of a group.
    *
    * @param userSession        the currently logged-in user's session
    * @param groupName          the name of the group
    * @param onlyShowBpcGroups  if {@code true}, return only if the group is a Keycloak default group and the single-valued <code>bpcgroup</code> attribute is set to "true"
    */
   public static List<KeycloakUserDto> getGroupUsers(String oidcDiscoveryUrl,
                                                     UserSession userSession,
                                                     String groupName,
                                                     boolean onlyShowBpcGroups) throws InterruptedException,
                                                                                       ExecutionException,
                                                                                       TimeoutException,
                                                                                       IOException,
                                                                                       IdentityManagerException,
                                                                                       RestWebServiceClientInitException {
      LOGGER.info("getGroupUsers oidcDiscoveryUrl={}, userSession={}, groupName={}, onlyShowBpcGroups={}",
                  oidcDiscoveryUrl, userSession, groupName, onlyShowBpcGroups);

      // The same group resolution rules as getGroupByGroupName apply, including the duplicate-name
      // error.
      KeycloakGroupDto existingGroup = getGroupByGroupName(oidcDiscoveryUrl, userSession, groupName, onlyShowBpcGroups);

      return KeycloakApi.doGetRequestAsListOfDto(
            userSession,
            getServerUrlFromOidcDiscoveryUrl(oidcDiscoveryUrl) + "/groups/" + existingGroup.getId() + "/members",
            mapOf("max", MAX_ENTITY_GET_VALUE),
            KeycloakUserDto.class);
   }

   /**
    * Get a list of all Keycloak users having the role.
    *
    * @param userSession        the currently logged-in user's session
    * @param clientId           the ID of the client, by which the Keycloak client role is identified;
    *                           only used for a client role.
    * @param roleName           the name of the role
    */
   public static List<KeycloakUserDto> getRoleUsers(String oidcDiscoveryUrl,
                                                    UserSession userSession,
                                                    String clientId,
                                                    String roleName) throws InterruptedException,
                                                                            ExecutionException,
                                                                            TimeoutException,
                                                                            IOException,
                                                                            KeycloakException,
                                                                            RestWebServiceClientInitException,
                                                                            URISyntaxException,
                                                                            RoleNotFoundException {
      LOGGER.info("getRoleUsers oidcDiscoveryUrl={}, userSession={}, clientId={}, roleName={}", oidcDiscoveryUrl, userSession, clientId, roleName);

      // Realm first: for a name present as both, only the realm role's users are returned.
      try {
         getRealmRoleByName(oidcDiscoveryUrl, userSession, roleName);
         return getRealmRoleUsers(oidcDiscoveryUrl, userSession, roleName);
      } catch (RoleNotFoundException e) {
         // role does not exist as realm role -> continue
      }

      try {
         getClientRoleByName(oidcDiscoveryUrl, userSession, clientId, roleName);
         return getClientRoleUsers(oidcDiscoveryUrl, userSession, clientId, roleName);
      } catch (RoleNotFoundException e) {
         // role does not exist as client role
      }

      throw new RoleNotFoundException(roleName);
   }

   /**
    * Get a list of all Keycloak users that have a given realm role.
    *
    * @param userSession        the currently logged-in user's session
    * @param roleName           the name of the role
    */
   private static List<KeycloakUserDto> getRealmRoleUsers(String oidcDiscoveryUrl,
                                                          UserSession userSession,
                                                          String roleName) throws InterruptedException,
                                                                                  ExecutionException,
                                                                                  TimeoutException,
                                                                                  IOException,
                                                                                  KeycloakException,
                                                                                  RestWebServiceClientInitException,
                                                                                  URISyntaxException {
      LOGGER.info("getRealmRoleUsers oidcDiscoveryUrl={}, userSession={}, roleName={}", oidcDiscoveryUrl, userSession, roleName);
      return KeycloakApi.doGetRequestAsListOfDto(
            userSession,
            getServerUrlFromOidcDiscoveryUrl(oidcDiscoveryUrl) + "/roles/" + escapeUrlPathParameter(roleName) + "/users",
            mapOf("max", MAX_ENTITY_GET_VALUE),
            KeycloakUserDto.class);
   }

   /**
    * Get a list of all Keycloak users that have a given client role.
    *
    * @param userSession        the currently logged-in user's session
    * @param clientId           the ID of the client, by which the Keycloak client role is identified
    * @param roleName           the name of the role
    */
   private static List<KeycloakUserDto> getClientRoleUsers(String oidcDiscoveryUrl,
                                                           UserSession userSession,
                                                           String clientId,
                                                           String roleName) throws InterruptedException,
                                                                                   ExecutionException,
                                                                                   TimeoutException,
                                                                                   IOException,
                                                                                   KeycloakException,
                                                                                   RestWebServiceClientInitException,
                                                                                   URISyntaxException {
      LOGGER.info("getClientRoleUsers roleName={}, oidcDiscoveryUrl={}, userSession={}", roleName, oidcDiscoveryUrl, userSession);

      String keycloakInternalClientId = requireNonNull(getClient(oidcDiscoveryUrl, userSession, clientId)).id();

      return KeycloakApi.doGetRequestAsListOfDto(
            userSession,
            getServerUrlFromOidcDiscoveryUrl(oidcDiscoveryUrl) + "/clients/" + keycloakInternalClientId + "/roles/" + escapeUrlPathParameter(roleName) + "/users",
            mapOf("max", MAX_ENTITY_GET_VALUE),
            KeycloakUserDto.class);
   }

   /**
    * Pre-order: each group comes before its descendants, so [A > (B > C), D] flattens to [A, B, C,
    * D]. A null subGroups list counts as no children. The same DTO objects are returned and still
    * hold their subGroups.
    */
   public static List<KeycloakGroupDto> flattenGroups(List<KeycloakGroupDto> groups) {
      List<KeycloakGroupDto> flattenedGroups = new ArrayList<>();

      for (KeycloakGroupDto group: groups) {
         flattenedGroups.add(group);
         if (group.getSubGroups() != null) {
            List<KeycloakGroupDto> subGroups = flattenGroups(group.getSubGroups());
            flattenedGroups.addAll(subGroups);
         }
      }

      return flattenedGroups;
   }

   /**
    * Find the Keycloak default group with the specified name.
    *
    * @param onlyShowBpcGroups if {@code true}, return the group only if the single-valued <code>bpcgroup</code> attribute is set to "true"
    * @return the Keycloak default group with the specified name
    * @throws OrganisationNotFoundException if no Keycloak default group with {@code .getName()} equal to {@code groupName} could be found,
    * @throws IdentityManagerException if more than 1 Keycloak default group has the same {@code .getName()} as in {@code groupName}
    */
   @NotNull
   public static KeycloakGroupDto getGroupByGroupName(String oidcDiscoveryUrl,
                                                      UserSession userSession,
                                                      String groupName,
                                                      boolean onlyShowBpcGroups) throws IdentityManagerException,
                                                                                        IOException,
                                                                                        ExecutionException,
                                                                                        InterruptedException,
                                                                                        RestWebServiceClientInitException,
                                                                                        TimeoutException {
      // Searches every level of the tree. With onlyShowBpcGroups true, the tree is the output of
      // filterBpcGroups, which keeps whole subtrees of BPC groups, so a non-BPC group nested under
      // a BPC group is still found. Each call fetches the whole group tree: one request, plus one
      // per group whose children must be filled in.
      List<KeycloakGroupDto> groupsFlattened = flattenGroups(getGroups(oidcDiscoveryUrl, userSession, onlyShowBpcGroups));

      // Names compare exactly and case-sensitively, and the same name at two depths counts as a
      // duplicate.
      List<KeycloakGroupDto> existingGroups = groupsFlattened.stream().filter(g -> g.getName().equals(groupName)).toList();
      if (existingGroups.isEmpty()) {
         throw new OrganisationNotFoundException(groupName);
      }

      if (existingGroups.size() > 1) {
         throw new IdentityManagerException(CoreErrorCode.IDENTITY_PROVIDER_API_ERROR, "CORE_ERROR_IDENTITY_PROVIDER_DUPLICATE_KEYCLOAK_GROUP", Map.of("groupName", groupName));
      }

      return existingGroups.get(0);
   }

   @NotNull
   public static KeycloakRoleDto getRealmRoleByName(String oidcDiscoveryUrl, UserSession userSession, String roleName) throws KeycloakException,
                                                                                                                              IOException,
                                                                                                                              ExecutionException,
                                                                                                                              InterruptedException,
                                                                                                                              RestWebServiceClientInitException,
                                                                                                                              TimeoutException,
                                                                                                                              RoleNotFoundException {
      List<KeycloakRoleDto> realmRoles = getRealmRoles(oidcDiscoveryUrl, userSession);
      // Each lookup lists all realm roles anew. Names compare exactly and case-sensitively, and
      // the first match wins.
      Optional<KeycloakRoleDto> realmRole = realmRoles.stream().filter(r -> r.name().equals(roleName)).findFirst();
      if (realmRole.isEmpty()) {
         throw new RoleNotFoundException(roleName);
      }

      return realmRole.get();
   }

   @NotNull
   public static KeycloakRoleDto getClientRoleByName(String oidcDiscoveryUrl, UserSession userSession, String clientId, String roleName) throws KeycloakException,
                                                                                                                                                 IOException,
                                                                                                                                                 ExecutionException,
                                                                                                                                                 InterruptedException,
                                                                                                                                                 RestWebServiceClientInitException,
                                                                                                                                                 TimeoutException,
                                                                                                                                                 RoleNotFoundException {
      // Two requests per lookup: the client, then its roles. A clientId that matches no client or
      // several throws NullPointerException from getClientRoles, not RoleNotFoundException, so
      // callers that only catch RoleNotFoundException do not handle it.
      List<KeycloakRoleDto> clientRoles = getClientRoles(oidcDiscoveryUrl, userSession, clientId);
      Optional<KeycloakRoleDto> clientRole = clientRoles.stream().filter(r -> r.name().equals(roleName)).findFirst();
      if (clientRole.isEmpty()) {
         throw new RoleNotFoundException(roleName);
      }

      return clientRole.get();
   }

   private static String getServerUrlFromOidcDiscoveryUrl(String oidcDiscoveryUrl) {
      // Keeps everything before the first "/realms/" and inserts "/admin" in front of it. For
      // "<base>/realms/demo/.well-known/openid-configuration", with the realm read from it being
      // "demo", the result is "<base>/admin/realms/demo". A URL without "/realms/" makes indexOf
      // return -1, and substring then throws StringIndexOutOfBoundsException.
      return oidcDiscoveryUrl.substring(0, oidcDiscoveryUrl.indexOf("/realms/")) +
             "/admin/realms/" +
             KeycloakApi.getRealmFromOidcDiscoveryUrl(oidcDiscoveryUrl);
   }

   /**
    * Escapes special characters in a value used as a single URL path segment,
    * e.g. Keycloak role names that contain characters like ':' (e.g. "urn:some:developer:role").
    */
   private static String escapeUrlPathParameter(String urlPathParameter) throws URISyntaxException {
      try {
         // The multi-argument URI constructor percent-encodes path characters that are not allowed
         // by URI syntax, so "my role" becomes "my%20role". It always encodes '%', so an already
         // encoded "a%20b" becomes "a%2520b". '/' and '@' are left as they are. ';' is handled
         // below, so "a;b" is sent as "a%3Bb".
         URI uriWithPathOnly = new URI(null, null, urlPathParameter, null, null);
         String escapedPathParam = uriWithPathOnly.toString();

         // ';' is not escaped by URI -> replace manually
         escapedPathParam = escapedPathParam.replace(";", "%3B");

         return escapedPathParam;
      } catch (URISyntaxException e) {
         // Logged here and rethrown unchanged, so callers still receive the URISyntaxException.
         LOGGER.error("Could not escape URL path parameter '{}'.", urlPathParameter, e);
         throw e;
      }
   }
}
