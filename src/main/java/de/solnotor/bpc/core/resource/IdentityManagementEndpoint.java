/*
 * Exposes the configured identity manager over REST under the "im" path, covering users,
 * organisations, roles and rights and the links between them. Every handler fetches the
 * IdentityManager from the CoreModule through the ModuleManager tracker on each request, calls it,
 * and turns any exception into an error response through ErrorResponse and the error response
 * service tracker. Each POST, PUT, PATCH and DELETE handler writes a UserAuditLog entry, and only
 * after the identity manager call has returned. The listings of organisations, roles and rights
 * merge manually set IdP mapping entries with the manager's data when the identity provider offers
 * a fallback handler. getUserInfo builds a per-user view in which each organisation, role and
 * right is flagged by where it came from. onStartup must run before any request, because the
 * trackers are only created there.
 */
package de.solnotor.bpc.core.resource;

import de.solnotor.bpc.api.BpcServicesTracker;
import de.solnotor.bpc.api.ErrorResponse;
import de.solnotor.bpc.api.ModuleManager;
import de.solnotor.bpc.api.auditlog.UserAuditLog;
import de.solnotor.bpc.api.auth.EnrichedOrganisation;
import de.solnotor.bpc.api.auth.EnrichedRight;
import de.solnotor.bpc.api.auth.EnrichedRole;
import de.solnotor.bpc.api.auth.Organisation;
import de.solnotor.bpc.api.auth.Right;
import de.solnotor.bpc.api.auth.Role;
import de.solnotor.bpc.api.auth.User;
import de.solnotor.bpc.api.auth.UserSession;
import de.solnotor.bpc.api.auth.idp.IdentityProvider;
import de.solnotor.bpc.api.auth.idp.PasswordValidator;
import de.solnotor.bpc.api.exception.IdentityProviderException;
import de.solnotor.bpc.api.exception.ModuleNotFoundException;
import de.solnotor.bpc.api.exception.ServiceNotFoundException;
import de.solnotor.bpc.api.identityManagement.DetailedOrganisation;
import de.solnotor.bpc.api.identityManagement.IdentityManager;
import de.solnotor.bpc.api.identityManagement.IdentityManagerException;
import de.solnotor.bpc.api.service.ErrorResponseService;
import de.solnotor.bpc.core.CoreModule;
import de.solnotor.bpc.core.auth.IdentityProviderConfiguration;
import de.solnotor.bpc.core.auth.IdentityProviderMappings;
import de.solnotor.bpc.core.auth.IdentityProviderMappingsApplyer;
import de.solnotor.bpc.core.auth.OrganisationFactory;
import de.solnotor.bpc.core.auth.PasswordValidatorImpl;
import de.solnotor.bpc.core.auth.RolesFactory;
import de.solnotor.bpc.core.auth.UnsupportedIdentityProviderOperationsFallbackHandler;
import de.solnotor.bpc.core.auth.UserFactory;
import de.solnotor.bpc.core.auth.UserNotFoundException;
import de.solnotor.bpc.core.auth.idp.IdentityProviderWithUnsupportedOperationsFallbackHandler;
import de.solnotor.bpc.core.exception.CoreErrorCode;
import de.solnotor.bpc.core.resource.dtos.AuthorityGroupAddDto;
import de.solnotor.bpc.core.resource.dtos.CreateUserDto;
import de.solnotor.bpc.core.resource.dtos.UpdateUserDto;
import de.solnotor.bpc.core.resource.dtos.UserInfo;
import de.solnotor.bpc.core.resource.dtos.UserResponseDto;
import de.solnotor.bpc.jaxrs.BpcRoleOrRightRequired;
import de.solnotor.bpc.jaxrs.BpcUserSessionRequired;
import de.solnotor.bpc.jaxrs.OperationDescription;
import de.solnotor.bpc.jaxrs.ReturnDescription;
import de.solnotor.bpc.util.StringUtil;

import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.media.Content;
import io.swagger.v3.oas.annotations.media.Schema;
import io.swagger.v3.oas.annotations.responses.ApiResponse;
import io.swagger.v3.oas.annotations.responses.ApiResponses;
import io.swagger.v3.oas.annotations.tags.Tag;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.DefaultValue;
import javax.ws.rs.FormParam;
import javax.ws.rs.GET;
import javax.ws.rs.PATCH;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.osgi.framework.BundleContext;

/**
 * Access is declared per method: mutating and per-user endpoints pair a specific
 * IDENTITY_MANAGER_* right with ROLE_IDENTITY_MANAGER_ADMIN in BpcRoleOrRightRequired, so either
 * one admits the caller. The plain listings of organisations, roles and rights only require
 * BpcUserSessionRequired, a logged-in session.
 */
@Path("im")
@Tag(name = "Identity Management API", description = "These endpoints allow to interact with the configured identity provider.\n" +
        "\n" +
        "Please note, that not all functions are supported\n" +
        "by all identity providers. In case a function is not supported, an UnsupportedOperationException\n" +
        "gets thrown. All calls - except the GET methods - are logged in the audit log.\n")
public class IdentityManagementEndpoint {


    private static final Logger LOGGER = LogManager.getLogger(IdentityManagementEndpoint.class);

    private static final String APPLICATION_JSON_UTF8 = "application/json; charset=UTF-8";
    /**
     * Used as the alternative role in every BpcRoleOrRightRequired annotation of this class.
     * Holders of this role pass all the right checks below, so renaming it changes access to every
     * guarded endpoint at once.
     */
    public static final String ROLE_IDENTITY_MANAGER_ADMIN = "IDENTITY_MANAGER_ADMIN";

    /**
     * Kept from construction so that onStartup can open the service trackers against the same OSGi
     * bundle context later.
     */
    private final BundleContext bundleContext;
    /**
     * Null until onStartup runs; getCoreModule dereferences it, so any request served before
     * startup fails inside the handler's try block and comes back as an error response.
     */
    private BpcServicesTracker<ModuleManager> moduleManagerTracker;
    /**
     * Passed to every ErrorResponse builder so the error body can be produced by an
     * ErrorResponseService if one is registered. It is also null before onStartup.
     */
    private BpcServicesTracker<ErrorResponseService> errorResponseServiceTracker;

    /**
     * Only stores the context and starts no tracking. The split lets the hosting code construct
     * the resource first and open the trackers in onStartup once the bundle is ready.
     */
    public IdentityManagementEndpoint(BundleContext bundleContext) {
        LOGGER.info("IdentityManagementEndpoint bundleContext={}", bundleContext);

        this.bundleContext = bundleContext;
    }

    /**
     * Creates the two trackers that all request handling depends on. It has to be called before
     * the endpoint serves requests, and calling it twice would replace the trackers without
     * stopping the previous ones.
     */
    public void onStartup() {
        LOGGER.info("onStartup");

        moduleManagerTracker = new BpcServicesTracker<>(bundleContext, ModuleManager.class);
        errorResponseServiceTracker = new BpcServicesTracker<>(bundleContext, ErrorResponseService.class);
    }

    public void onShutdown() {
        LOGGER.info("onShutdown");

        // Passes this instance to the tracker class's static teardown, the counterpart of the
        // trackers created in onStartup. The fields are not reset, so the instance still holds the
        // tracker references afterwards.
        BpcServicesTracker.stopAll(this);
    }

    /**
     * Resolves the core module freshly on every call through the ModuleManager service and casts
     * it to CoreModule, with no caching. A replaced identity provider or manager in the core
     * module is therefore seen by the next request. A missing ModuleManager raises
     * ServiceNotFoundException and an unknown module id raises ModuleNotFoundException.
     */
    private CoreModule getCoreModule() throws ServiceNotFoundException, ModuleNotFoundException {
        return (CoreModule) moduleManagerTracker.getService().getModuleById(CoreModule.MODULE_ID);
    }

    /**
     * Returns a handler only when the current identity provider is the fallback-capable subtype,
     * and returns null for any other provider. The listing endpoints branch on this null to decide
     * whether manual IdP mapping entries are merged in. Failures of getIdentityProvider propagate
     * as IdentityProviderException.
     */
    private UnsupportedIdentityProviderOperationsFallbackHandler getUnsupportedIdentityProviderOperationsFallbackHandler() throws IdentityProviderException {
        LOGGER.debug("getUnsupportedIdentityProviderOperationsFallbackHandler");
        IdentityProvider idp = getIdentityProvider();
        if (idp instanceof IdentityProviderWithUnsupportedOperationsFallbackHandler) {
            return ((IdentityProviderWithUnsupportedOperationsFallbackHandler) idp).getUnsupportedIdentityProviderOperationsFallbackHandler();
        }
        return null;
    }

    /**
     * Converts the three ways of not reaching a provider into IdentityProviderException. A null
     * provider gets IDENTITY_PROVIDER_NOT_FOUND, while a missing core module or a missing
     * ModuleManager service both become IM_EXCEPTION, each with its own message.
     */
    private IdentityProvider getIdentityProvider() throws IdentityProviderException {
        LOGGER.debug("getIdentityProvider");
        try {
            IdentityProvider identityProvider = getCoreModule().getIdentityProvider();
            if (identityProvider == null) {
                throw new IdentityProviderException(CoreErrorCode.IDENTITY_PROVIDER_NOT_FOUND, "No identity provider found");
            }
            return identityProvider;
        }
        catch (ModuleNotFoundException e) {
            throw new IdentityProviderException(CoreErrorCode.IM_EXCEPTION, "No core module found. This should never happen. I AM THE CORE!");
        }
        catch (ServiceNotFoundException e) {
            throw new IdentityProviderException(CoreErrorCode.IM_EXCEPTION, "ModuleManager service not found");
        }
    }

    /**
     * Same lookup pattern as getIdentityProvider, but for the IdentityManager and throwing
     * IdentityManagerException. A null manager maps to IM_NOT_FOUND, and lookup failures map to
     * IM_EXCEPTION. Handlers call this anew for each operation, sometimes twice in one request, as
     * updateUser does.
     */
    private IdentityManager getIdentityManager() throws IdentityManagerException {
        LOGGER.debug("getIdentityManager");
        try {
            IdentityManager identityManager = getCoreModule().getIdentityManager();
            if (identityManager == null) {
                throw new IdentityManagerException(CoreErrorCode.IM_NOT_FOUND, "No identity manager found");
            }
            return identityManager;
        }
        catch (ModuleNotFoundException e) {
            throw new IdentityManagerException(CoreErrorCode.IM_EXCEPTION, "No core module found. This should never happen. I AM THE CORE!");
        }
        catch (ServiceNotFoundException e) {
            throw new IdentityManagerException(CoreErrorCode.IM_EXCEPTION, "ModuleManager service not found");
        }
    }

    /**
     * Builds a new PasswordValidatorImpl from the current identity provider configuration on every
     * call, so changes to the password rules apply at once. Every exception, including a missing
     * core module or configuration, is logged and reported as false. Callers therefore answer
     * "does not meet the requirements" both for weak passwords and for validation that could not
     * run. The log line never prints the password.
     */
    private boolean isValidPassword(String password) {
        LOGGER.info("isValidPassword password=...");
        try {
            PasswordValidator passwordValidator = new PasswordValidatorImpl(getCoreModule().getCurrentIdentityProviderConfiguration());
            return passwordValidator.isValid(password);
        }
        catch (Exception ex) {
            LOGGER.error("Failed to check the given password.", ex);
        }
        return false;
    }


    @GET
    @Path("/users")
    @Produces(APPLICATION_JSON_UTF8)
    @BpcRoleOrRightRequired(right = "IDENTITY_MANAGER_USERS_READ", role = ROLE_IDENTITY_MANAGER_ADMIN)
    @ApiResponses(value = {
            @ApiResponse(responseCode = "200", description = "OK"),
            @ApiResponse(responseCode = "503", description = "Not supported by the used identity provider")
    })
    @OperationDescription(
    summary = "Get a list of all users as JSON.",
    description = "Get a list of all users as JSON.\n" +
            "\n" +
            "When used with Keycloak one of these Keycloak roles are needed: admin, realm-admin, manage-users, query-users\n"
    )
    @ReturnDescription(
    """
    The requested data as JSON.
    
    .Example response
    [source,json]
    ----
    [
       {
         "id": "bpcadmin",
         "userName": "bpcadmin",
         "displayName": "bpcadmin",
         "firstName": "Max",
         "lastName": "Mustermann",
         "email": "bpcadmin@example.com"
       },
       {
         "id": "em",
         "userName": "em",
         "displayName": "em",
         "firstName": "Erika",
         "lastName": "Musterfrau",
         "email": "em@acme.example"
       }
    ]
    ----
    """
    )
    public Response getUsers(@Context HttpHeaders hh, @Context UserSession userSession, @Context HttpServletRequest req) {
        LOGGER.info("getUsers");

        try {
            // The manager's result goes into the 200 response unchanged and is serialised by the
            // JAX-RS provider as JSON. Anything thrown, including a failed manager lookup, falls
            // into the catch below.
            return Response.ok(getIdentityManager().getUsers(userSession, req)).build();
        }
        catch (Exception ex) {
            // The shared error pattern of this class: the exception becomes an ErrorResponse, the
            // message language is taken from the request headers, and the registered
            // ErrorResponseService is used through the tracker. The status code therefore depends
            // on the exception type and its error code, not on this handler.
            return ErrorResponse.forException(ex).languageFrom(hh).usingTracker(errorResponseServiceTracker).build();
        }
    }


    @OperationDescription(
            summary = "Add a user.",
            description = "Add a user by providing the data as JSON in the body.\n" +
                    "\n" +
                    "When used with Keycloak one of these Keycloak roles are needed: admin, realm-admin, manage-users\n" +
                    "\n" +
                    ".Example body\n" +
                    "[source,json]\n" +
                    "----\n" +
                    "{\n" +
                    "   \"id\": \"42\",\n" +
                    "   \"password\": \"1234567890\",\n" +
                    "   \"firstName\": \"Hans\",\n" +
                    "   \"lastName\": \"Schmidt\",\n" +
                    "   \"email\": \"hans.schmidt@example.com\"\n" +
                    "}\n" +
                    "----\n"
    )
    @POST
    @Path("/users")
    @Consumes(MediaType.APPLICATION_JSON)
    @BpcRoleOrRightRequired(right = "IDENTITY_MANAGER_USERS_ADD", role = ROLE_IDENTITY_MANAGER_ADMIN)
    @ApiResponses(value = {
            @ApiResponse(responseCode = "200", description = "OK"),
            @ApiResponse(responseCode = "400",
                    description =
                            "Failure due to one of the following reasons:\n" +
                            "\n" +
                            "* Mandatory user id not given\n" +
                            "* Mandatory password not given\n" +
                            "* User password does not meet the requirements\n"
            ),
            @ApiResponse(responseCode = "503", description = "Not supported by the used identity provider")
    })
    public Response addUser(CreateUserDto createUserDto, @Context UserSession userSession, @Context HttpHeaders hh, @Context HttpServletRequest req) {
        LOGGER.info("addUser");

        try {
            // The id check runs before password validation. A body with no id and a weak password
            // is reported as "User id missing", and the validator is not invoked at all.
            if (createUserDto.userId() == null) {
                throw new IdentityManagerException(CoreErrorCode.IM_BAD_REQUEST_EXCEPTION, "User id missing");
            }

            // Validation happens before the User is built or the manager is contacted, so a
            // rejected password leaves the identity store untouched and writes no audit entry.
            if (!isValidPassword(createUserDto.password())) {
                throw new IdentityManagerException(CoreErrorCode.IM_BAD_REQUEST_EXCEPTION, "User password does not meet the requirements");
            }

            // The display name is joined from first and last name with one space. For example,
            // "Hans" and "Schmidt" give "Hans Schmidt". The DTO's userId becomes the user's id
            // argument.
            User user = UserFactory.getUser(
                    createUserDto.userId(),
                    createUserDto.firstName() + " " + createUserDto.lastName(),
                    createUserDto.firstName(),
                    createUserDto.lastName(),
                    createUserDto.email()
            );

            // The password is passed separately from the User object, which carries no password.
            // The audit entry below therefore records only the User.
            getIdentityManager().addUser(userSession, req, user, createUserDto.password());

            // Logged only after the manager call returned. The old value is null because the user
            // is new, and the new value is the User that was sent to the manager.
            UserAuditLog.info(userSession, "addUser", "New user added", null, user);

            return Response.ok().build();
        }
        catch (Exception ex) {
            return ErrorResponse.forException(ex).languageFrom(hh).usingTracker(errorResponseServiceTracker).build();
        }
    }


    @OperationDescription(
            summary = "Update a user.",
            description = "Update a user by providing the data as JSON in the body.\n" +
                    "\n" +
                    "When used with Keycloak one of these Keycloak roles are needed: admin, realm-admin, manage-users\n" +
                    "\n" +
                    ".Example body\n" +
                    "[source,json]\n" +
                    "----\n" +
                    "{\n" +
                    "   \"firstName\": \"Hans\",\n" +
                    "   \"lastName\": \"Test\",\n" +
                    "   \"email\": \"hans.test@example.com\"\n" +
                    "}\n" +
                    "----\n"
    )
    @PUT
    @Path("/users/{userId}")
    @Consumes(MediaType.APPLICATION_JSON)
    @BpcRoleOrRightRequired(right = "IDENTITY_MANAGER_USERS_UPDATE", role = ROLE_IDENTITY_MANAGER_ADMIN)
    @ApiResponses(value = {
            @ApiResponse(responseCode = "200", description = "OK"),
            @ApiResponse(responseCode = "404", description = "The user with the given id was not found"),
            @ApiResponse(responseCode = "503", description = "Not supported by the used identity provider")
    })
    public Response updateUser(
                @Parameter(description = "the ID of the user to update")
                @PathParam("userId") String userId,
                UpdateUserDto updateUserDto,
                @Context UserSession userSession,
                @Context HttpHeaders hh,
                @Context HttpServletRequest req)
    {
        LOGGER.info("updateUser");

        // Declared outside the outer try so that it can stay null when the lookup fails and still
        // be used for the audit entry.
        User oldUser = null;

        try {
            // The inner try makes reading the previous data best-effort: a missing user or an
            // unsupported lookup is only logged, and the update still goes ahead. Any real
            // not-found condition surfaces from updateUser instead.
            try {
                oldUser = getIdentityManager().getUser(userSession, req, userId);
            }
            catch (Exception ex) {
                LOGGER.warn("Failed to get the old user data ({}) for audit logging.", userId, ex);
            }

            // The id comes from the path, not the body, so the body cannot move an update to
            // another user. The display name is rebuilt from the body's names in the same way as
            // in addUser.
            User user = UserFactory.getUser(
                    userId,
                    updateUserDto.firstName() + " " + updateUserDto.lastName(),
                    updateUserDto.firstName(),
                    updateUserDto.lastName(),
                    updateUserDto.email()
            );

            // This is a second getIdentityManager lookup in the same request. If it fails here, no
            // audit entry is written, because the audit call follows it.
            getIdentityManager().updateUser(userSession, req, user);

            // Records both states. oldUser is null whenever the earlier lookup failed, and then
            // the entry shows no previous values.
            UserAuditLog.info(userSession, "updateUser", "User '" + userId + "' updated", oldUser, user);

            return Response.ok().build();
        }
        catch (Exception ex) {
            return ErrorResponse.forException(ex).languageFrom(hh).usingTracker(errorResponseServiceTracker).build();
        }
    }


    @OperationDescription(
            summary = "Update the password of a user.",
            description = "Update the password of a user.\n" +
                    "\n" +
                    "When used with Keycloak one of these Keycloak roles are needed: admin, realm-admin, manage-users\n" +
                    "\n" +
                    ".Example form\n" +
                    "[source]\n" +
                    "----\n" +
                    "password=<new password>\n" +
                    "----\n"
    )
    @PATCH
    @Path("/users/{userId}")
    @BpcRoleOrRightRequired(right = "IDENTITY_MANAGER_USERS_UPDATE", role = ROLE_IDENTITY_MANAGER_ADMIN)
    @ApiResponses(value = {
            @ApiResponse(responseCode = "200", description = "OK"),
            @ApiResponse(responseCode = "400", description = "The given password does not meet the requirements"),
            @ApiResponse(responseCode = "404", description = "The user with the given id was not found"),
            @ApiResponse(responseCode = "503", description = "Not supported by the used identity provider")
    })
    public Response updateUserPassword(
            @Parameter(description = "the ID of the user")
            @PathParam("userId") String userId,
            @Parameter(description = "the users new password")
            @FormParam("password") String newPassword,
            @Context UserSession userSession,
            @Context HttpHeaders hh,
            @Context HttpServletRequest req)
    {
        LOGGER.info("updateUserPassword");

        try {
            // The same validator as in addUser. A failed validation and a weak password both end
            // in IM_BAD_REQUEST_EXCEPTION before the manager is called.
            if (!isValidPassword(newPassword)) {
                throw new IdentityManagerException(CoreErrorCode.IM_BAD_REQUEST_EXCEPTION, "Password does not meet the requirements");
            }

            // userId comes straight from the path. Whether the user exists is left to the manager,
            // whose exception becomes the error response.
            getIdentityManager().updateUserPassword(userSession, req, userId, newPassword);

            // The audit message names the user but never the password, unlike the user audit
            // entries, which carry before and after objects.
            UserAuditLog.info(userSession, "updateUserPassword", "Password of user '" + userId + "' changed.");

            return Response.ok().build();
        }
        catch (Exception ex) {
            return ErrorResponse.forException(ex).languageFrom(hh).usingTracker(errorResponseServiceTracker).build();
        }
    }


    @DELETE
    @Path("/users/{userId}")
    @BpcRoleOrRightRequired(right = "IDENTITY_MANAGER_USERS_UPDATE", role = ROLE_IDENTITY_MANAGER_ADMIN)
    @ApiResponses(value = {
            @ApiResponse(responseCode = "200", description = "OK"),
            @ApiResponse(responseCode = "404", description = "The user does not exist"),
            @ApiResponse(responseCode = "503", description = "Not supported by the used identity provider")
    })
    @OperationDescription(
            summary = "Delete a user.",
            description = "Delete a user.\n" +
                    "\n" +
                    "When used with Keycloak one of these Keycloak roles are needed: admin, realm-admin, manage-users\n"
    )
    public Response deleteUser(@Parameter(description = "the ID of the user to delete") @PathParam("userId") String userId,
                               @Context UserSession userSession, @Context HttpHeaders hh, @Context HttpServletRequest req) {
        LOGGER.info("deleteUser userId={}", userId);

        try {
            // This guard raises IM_EXCEPTION rather than the bad-request code used for missing
            // values in addUser, so the error response differs from that case.
            if (userId == null) {
                throw new IdentityManagerException(CoreErrorCode.IM_EXCEPTION, "User id missing");
            }

            // The deletion is delegated entirely. The audit entry below is written only if this
            // call returns without throwing.
            getIdentityManager().deleteUser(userSession, req, userId);

            UserAuditLog.info(userSession, "deleteUser", "User '" + userId + "' deleted");

            return Response.ok().build();
        }
        catch (Exception ex) {
            return ErrorResponse.forException(ex).languageFrom(hh).usingTracker(errorResponseServiceTracker).build();
        }
    }


    @GET
    @Path("/organisations")
    @Produces(APPLICATION_JSON_UTF8)
    @BpcUserSessionRequired
    @ApiResponses(value = {
            @ApiResponse(responseCode = "200", description = "OK"),
            @ApiResponse(responseCode = "503", description = "Not supported by the used identity provider")
    })
    @OperationDescription(
    summary = "Get all organisations.",
    description = "Get all organisations as a JSON array.\n" +
            "\n" +
            "When used with Keycloak one of these Keycloak roles are needed: admin, realm-admin, manage-users, view-users, query-groups\n"
    )
    @ReturnDescription(
    """
    The requested data.
    
    .Example response
    [source,json]
    ----
    [
       "acme",
       "users",
       "admins"
    ]
    ----
    """
    )
    public Response getOrganisations(@Context HttpHeaders hh, @Context UserSession userSession, @Context HttpServletRequest req, @QueryParam("detailedInfo") @DefaultValue("false") boolean detailedInfo) {
        LOGGER.info("getOrganisations");

        try {
            // Fetched once, before the branch, and shared by both variants. If no identity
            // provider can be reached, the request fails here, before any organisation is read.
            UnsupportedIdentityProviderOperationsFallbackHandler handler = getUnsupportedIdentityProviderOperationsFallbackHandler();

            // detailedInfo defaults to false through DefaultValue. true returns
            // DetailedOrganisation entries, and false returns plain Organisation objects.
            if (detailedInfo) {
                return Response.ok(getOrganisationsDetailed(userSession, req, handler)).build();
            }
            else {
                return Response.ok(getOrganisations(userSession, req, handler)).build();
            }
        }
        catch (Exception ex) {
            return ErrorResponse.forException(ex).languageFrom(hh).usingTracker(errorResponseServiceTracker).build();
        }
    }

    /**
     * Without a handler, the result is exactly the manager's organisations. With a handler, the
     * manual mapping organisations are added first, then the manager's, and a HashSet collapses
     * duplicates by Organisation equality. The error rule below lets a provider that cannot list
     * organisations still return the mapped ones.
     */
    private Set<Organisation> getOrganisations(UserSession userSession, HttpServletRequest req, UnsupportedIdentityProviderOperationsFallbackHandler handler) throws Exception {
        Set<Organisation> organisations = new HashSet<>();

        if (handler == null) {
            organisations.addAll(getIdentityManager().getOrganisations(userSession, req));
        }
        else {
            organisations.addAll(handler.getManuallySetOrganisationsFromIdpMappings());

            try {
                organisations.addAll(getIdentityManager().getOrganisations(userSession, req));
            }
            catch (Exception ex) {
                // An unsupported-operation failure is swallowed only when the manual set already
                // holds entries. For example, two mapped organisations and an unsupported call
                // return those two, while zero mapped organisations rethrow the exception. Any
                // other exception is always rethrown and becomes an error response.
                if (handler.isUnsupportedOperationException(ex)) {
                    if (organisations.isEmpty()) {
                        throw ex;
                    }
                }
                else {
                    throw ex;
                }
            }
        }

        return organisations;
    }

    /**
     * Keeps the same fallback rule as getOrganisations but merges by name, because
     * DetailedOrganisation entries from the two sources would not compare equal even when they
     * share a name.
     */
    private Set<DetailedOrganisation> getOrganisationsDetailed(UserSession userSession, HttpServletRequest req, UnsupportedIdentityProviderOperationsFallbackHandler handler) throws Exception {
        if (handler == null) {
            HashSet<DetailedOrganisation> organisations = new HashSet<>();
            organisations.addAll(getIdentityManager().getOrganisationsDetailed(userSession, req));
            return organisations;
        }

        // organisations from the identity manager replace IDP mapping organisations with the same name
        HashMap<String, DetailedOrganisation> organisationMap = new HashMap<>();

        // Manual organisations carry no details. Each one is wrapped with an empty List.of() as
        // its second component, so the JSON shows an empty collection for it.
        Set<Organisation> manualOrgs = handler.getManuallySetOrganisationsFromIdpMappings();
        for (Organisation org : manualOrgs) {
            organisationMap.put(org.getName(), new DetailedOrganisation(org.getName(), List.of()));
        }

        try {
            // Entries are put after the manual ones, so a manager organisation replaces a manual
            // one with the same name. For example, a manual "acme" with an empty list followed by
            // a manager "acme" with members leaves only the manager's entry.
            getIdentityManager().getOrganisationsDetailed(userSession, req).forEach(org -> organisationMap.put(org.name(), org));
        }
        catch (Exception ex) {
            // Same rule as in getOrganisations: with a non-empty map of manual entries an
            // unsupported operation is ignored, and an empty map or any other failure rethrows.
            if (handler.isUnsupportedOperationException(ex)) {
                if (organisationMap.isEmpty()) {
                    throw ex;
                }
            }
            else {
                throw ex;
            }
        }

        // Copies the map's values into a new HashSet, so the JSON array has no defined order, and
        // each name appears only once.
        return new HashSet<>(organisationMap.values());
    }


    @GET
    @Path("/organisations/{orgName}/users")
    @Produces(APPLICATION_JSON_UTF8)
    @BpcRoleOrRightRequired(right = "IDENTITY_MANAGER_ORGANISATIONS_USERS_READ", role = ROLE_IDENTITY_MANAGER_ADMIN)
    @ApiResponses(value = {
            @ApiResponse(responseCode = "200", description = "OK"),
            @ApiResponse(responseCode = "404", description = "Organisation does not exist"),
            @ApiResponse(responseCode = "503", description = "Not supported by the used identity provider")
    })
    @OperationDescription(
    summary = "Get all users of an organisation.",
    description = "Get all users of an organisation as a JSON array.\n" +
            "\n" +
            "When used with Keycloak one of these Keycloak roles are needed: admin, realm-admin, manage-users, view-users, query-groups\n"
    )
    @ReturnDescription(
    """
    The requested data.
    
    .Example response
    [source,json]
    ----
    [
       {
         "id": "bpcadmin",
         "userName": "bpcadmin",
         "displayName": "bpcadmin",
         "firstName": "Max",
         "lastName": "Mustermann",
         "email": "maxmustermann@acme.example"
       }
    ]
    ----
    """
    )
    public Response getOrganisationUsers(@Parameter(description = "the name of the organisation") @PathParam("orgName") String orgName,
                                         @Context HttpHeaders hh, @Context UserSession userSession, @Context HttpServletRequest req) {
        LOGGER.info("getOrganisationUsers orgName:{}", orgName);

        try {
            // Passes the organisation name from the path through unchecked. A missing organisation
            // is reported by the manager's exception.
            return Response.ok(getIdentityManager().getOrganisationUsers(userSession, req, orgName)).build();
        }
        catch (Exception ex) {
            return ErrorResponse.forException(ex).languageFrom(hh).usingTracker(errorResponseServiceTracker).build();
        }
    }

    @GET
    @Path("/organisations/{orgName}/mapped-roles")
    @Produces(APPLICATION_JSON_UTF8)
    @BpcRoleOrRightRequired(right = "IDENTITY_MANAGER_ORGANISATION_READ", role = ROLE_IDENTITY_MANAGER_ADMIN)
    @ApiResponses(value = {
            @ApiResponse(responseCode = "200", description = "OK"),
            @ApiResponse(responseCode = "404", description = "Organisation does not exist"),
            @ApiResponse(responseCode = "503", description = "Not supported by the used identity provider")
    })
    @OperationDescription(
            summary = "Get the mapped roles of an organisation.",
            description = "Get the mapped roles of an organisation as a JSON array.\n" +
                    "\n" +
                    "When used with Keycloak one of these Keycloak roles are needed: admin, realm-admin, manage-realm, view-realm, view-users\n"
    )
    @ReturnDescription(
            """
                    The requested data.
                    
                    .Example response
                    [source,json]
                    ----
                    [
                       "bpcadmin",
                       "bpcuser"
                    ]
                    ----
                    """
    )
    public Response getOrganisationRoles(@Parameter(description = "the name of the organisation") @PathParam("orgName") String orgName,
                                         @Context HttpHeaders hh, @Context UserSession userSession, @Context HttpServletRequest req) {
        LOGGER.info("getOrganisationRoles orgName:{}", orgName);

        try {
            // Returns the roles attached to the organisation as the manager reports them. No IdP
            // mapping fallback applies here, unlike in getRoles.
            Set<Role> roles = getIdentityManager().getOrganisationRoles(userSession, req, orgName);
            return Response.ok(roles).build();
        }
        catch (Exception ex) {
            return ErrorResponse.forException(ex).languageFrom(hh).usingTracker(errorResponseServiceTracker).build();
        }
    }


    @POST
    @Path("/organisations/{orgName}/mapped-roles/{roleName}")
    @Consumes(MediaType.APPLICATION_JSON)
    @BpcRoleOrRightRequired(right = "IDENTITY_MANAGER_ORGANISATIONS_UPDATE", role = ROLE_IDENTITY_MANAGER_ADMIN)
    @ApiResponses(value = {
            @ApiResponse(responseCode = "200", description = "OK"),
            @ApiResponse(responseCode = "404", description = "The organisation or role does not exist"),
            @ApiResponse(responseCode = "503", description = "Not supported by the used identity provider")
    })
    @OperationDescription(
            summary = "Add a role to an organisation.",
            description = "Add a role to an organisation.\n" +
                    "\n" +
                    "When used with Keycloak one of these Keycloak roles are needed: admin, realm-admin, (manage-users AND view-realm AND view-client)\n"
    )
    public Response addOrganisationRole(@Parameter(description = "the name of the organisation") @PathParam("orgName") String orgName,
                                        @Parameter(description = "the name of the role") @PathParam("roleName") String roleName,
                                        @Context HttpHeaders hh, @Context UserSession userSession, @Context HttpServletRequest req) {
        LOGGER.info("addOrganisationRole orgName:{}, roleName:{}", orgName, roleName);

        try {
            // Adds the role to the organisation with the manager. Neither name is checked here, so
            // a missing organisation or role is reported by the manager's exception.
            getIdentityManager().addOrganisationRole(userSession, req, orgName, roleName);

            // The message names the role first and the organisation second, matching the order of
            // the %s placeholders.
            UserAuditLog.info(userSession, "addOrganisationRole", String.format("The role '%s' has been added to the organisation '%s'", roleName, orgName));

            return Response.ok().build();
        }
        catch (Exception ex) {
            return ErrorResponse.forException(ex).languageFrom(hh).usingTracker(errorResponseServiceTracker).build();
        }
    }


    @DELETE
    @Path("/organisations/{orgName}/mapped-roles/{roleName}")
    @Consumes(MediaType.APPLICATION_JSON)
    @BpcRoleOrRightRequired(right = "IDENTITY_MANAGER_ORGANISATIONS_UPDATE", role = ROLE_IDENTITY_MANAGER_ADMIN)
    @ApiResponses(value = {
            @ApiResponse(responseCode = "200", description = "OK"),
            @ApiResponse(responseCode = "404", description = "The organisation or role does not exist"),
            @ApiResponse(responseCode = "503", description = "Not supported by the used identity provider")
    })
    @OperationDescription(
            summary = "Remove a role from an organisation.",
            description = "Remove a role from an organisation.\n" +
                    "\n" +
                    "When used with Keycloak one of these Keycloak roles are needed: admin, realm-admin, (manage-users AND view-realm AND view-client)\n"
    )
    public Response deleteOrganisationRole(@Parameter(description = "the name of the organisation") @PathParam("orgName") String orgName,
                                           @Parameter(description = "the name of the role") @PathParam("roleName") String roleName,
                                           @Context HttpHeaders hh, @Context UserSession userSession, @Context HttpServletRequest req) {
        LOGGER.info("deleteOrganisationRole orgName:{}, roleName:{}", orgName, roleName);

        try {
            // Mirrors addOrganisationRole. Whether the organisation holds the role at all is
            // checked by the manager, not here.
            getIdentityManager().deleteOrganisationRole(userSession, req, orgName, roleName);

            UserAuditLog.info(userSession, "deleteOrganisationRole", String.format("The role '%s' has been deleted from the organisation '%s'", roleName, orgName));

            return Response.ok().build();
        }
        catch (Exception ex) {
            return ErrorResponse.forException(ex).languageFrom(hh).usingTracker(errorResponseServiceTracker).build();
        }
    }


    @POST
    @Path("/organisations/{orgName}")
    @Produces(APPLICATION_JSON_UTF8)
    @BpcRoleOrRightRequired(right = "IDENTITY_MANAGER_ORGANISATIONS_ADD", role = ROLE_IDENTITY_MANAGER_ADMIN)
    @ApiResponses(value = {
            @ApiResponse(responseCode = "200", description = "OK"),
            @ApiResponse(responseCode = "404", description = "The organisation does not exist"),
            @ApiResponse(responseCode = "503", description = "Not supported by the used identity provider")
    })
    @OperationDescription(
            summary = "Add an organisation.",
            description = "Add an organisation.\n" +
                    "\n" +
                    "When used with Keycloak one of these Keycloak roles are needed: admin, realm-admin, manage-users\n"
    )
    public Response addOrganisation(@Parameter(description = "the name of the organisation") @PathParam("orgName") String orgName,
                                    @Parameter(description = "the name of the parent organisation (optional, only supported in Keycloak)") @DefaultValue("") @FormParam("parentOrg") String parentOrg,
                                    @Context HttpHeaders hh, @Context UserSession userSession, @Context HttpServletRequest req) {
        LOGGER.info("addOrganisation orgName:{}, parentOrg:{}", orgName, parentOrg);

        try {
            // parentOrg is an empty string when the form omits it, because of DefaultValue(""),
            // and it is passed on unchanged. The manager decides what an empty parent means.
            getIdentityManager().addNewOrganisation(userSession, req, orgName, parentOrg);

            // The audit new-value slot holds only the organisation name, and the old value is null
            // because the organisation did not exist before.
            UserAuditLog.info(userSession, "addOrganisation", "New organization added", null, orgName);

            return Response.ok().build();
        }
        catch (Exception ex) {
            return ErrorResponse.forException(ex).languageFrom(hh).usingTracker(errorResponseServiceTracker).build();
        }
    }


    @DELETE
    @Path("/organisations/{orgName}")
    @Produces(APPLICATION_JSON_UTF8)
    @BpcRoleOrRightRequired(right = "IDENTITY_MANAGER_ORGANISATIONS_UPDATE", role = ROLE_IDENTITY_MANAGER_ADMIN)
    @ApiResponses(value = {
            @ApiResponse(responseCode = "200", description = "OK"),
            @ApiResponse(responseCode = "404", description = "The organisation does not exist"),
            @ApiResponse(responseCode = "503", description = "Not supported by the used identity provider")
    })
    @OperationDescription(
            summary = "Delete an organisation.",
            description = "Delete an organisation.\n" +
                    "\n" +
                    "When used with Keycloak one of these Keycloak roles are needed: admin, realm-admin, manage-users\n"
    )
    public Response deleteOrganisation(@Parameter(description = "the name of the organisation") @PathParam("orgName") String orgName,
            @Context HttpHeaders hh, @Context UserSession userSession, @Context HttpServletRequest req) {
        LOGGER.info("deleteOrganisation orgName:{}", orgName);

        try {
            // This overload takes only the organisation name and deletes the organisation itself.
            // deleteUserOrganisation uses a four-argument overload that takes a user id as well.
            getIdentityManager().deleteOrganisation(userSession, req, orgName);

            // The argument order is reversed compared with addOrganisation: the name goes into the
            // old-value slot and the new value is null.
            UserAuditLog.info(userSession, "deleteOrganisation", "Organisation deleted", orgName, null);

            return Response.ok().build();
        }
        catch (Exception ex) {
            return ErrorResponse.forException(ex).languageFrom(hh).usingTracker(errorResponseServiceTracker).build();
        }
    }


    @GET
    @Path("/roles")
    @Produces(APPLICATION_JSON_UTF8)
    @BpcUserSessionRequired
    @ApiResponses(value = {
            @ApiResponse(responseCode = "200", description = "OK"),
            @ApiResponse(responseCode = "503", description = "Not supported by the used identity provider")
    })
    @OperationDescription(
            summary = "Get all roles.",
            description = "Get all roles as a JSON array.\n" +
                    "\n" +
                    "When used with Keycloak one of these Keycloak roles are needed: admin, realm-admin, manage-realm, view-realm, query-clients, query-users, query-groups, query-realms, manage-clients, view-clients\n"
    )
    @ReturnDescription(
            """
            The requested data.
            
            .Example response
            [source,json]
            ----
            [
               "offline_access",
               "uma_authorization",
               "uma_protection",
               "bpcadmin",
               "bpcuser"
            ]
            ----
            """
    )
    public Response getRoles(@Context HttpHeaders hh, @Context UserSession userSession, @Context HttpServletRequest req) {
        LOGGER.info("getRoles");

        try {
            // A set so that a role named both in the manual mappings and by the manager is
            // returned once, deduplicated by Role equality.
            Set<Role> roles = new HashSet<>();

            UnsupportedIdentityProviderOperationsFallbackHandler handler = getUnsupportedIdentityProviderOperationsFallbackHandler();

            // With a handler, the manual mapping roles are collected first and the manager's roles
            // added. An unsupported-operation failure is ignored only when at least one mapped
            // role already exists, and any other failure is rethrown. For example, no mapped roles
            // and an unsupported call produce an error response, not an empty list.
            if (handler != null) {
                roles.addAll(handler.getManuallySetRolesFromIdpMappings());

                try {
                    roles.addAll(getIdentityManager().getRoles(userSession, req));
                }
                catch (Exception ex) {
                    if (handler.isUnsupportedOperationException(ex)) {
                        if (roles.isEmpty()) {
                            throw ex;
                        }
                    }
                    else {
                        throw ex;
                    }
                }
            }
            else {
                // Without a handler, no fallback exists, and any failure of the manager goes
                // straight to the error response.
                roles.addAll(getIdentityManager().getRoles(userSession, req));
            }

            return Response.ok(roles).build();
        }
        catch (Exception ex) {
            return ErrorResponse.forException(ex).languageFrom(hh).usingTracker(errorResponseServiceTracker).build();
        }
    }


    @GET
    @Path("/roles/{roleName}/users")
    @Produces(APPLICATION_JSON_UTF8)
    @BpcRoleOrRightRequired(right = "IDENTITY_MANAGER_ROLES_USERS_READ", role = ROLE_IDENTITY_MANAGER_ADMIN)
    @ApiResponses(value = {
            @ApiResponse(responseCode = "200", description = "OK"),
            @ApiResponse(responseCode = "404", description = "The role does not exist"),
            @ApiResponse(responseCode = "503", description = "Not supported by the used identity provider")
    })
    @OperationDescription(
            summary = "Get the users of a role.",
            description = "Get the users of a role as a JSON array.\n" +
                    "\n" +
                    "When used with Keycloak one of these Keycloak roles are needed: admin, realm-admin, manage-users, (view-users AND query-users)\n"
    )
    @ReturnDescription(
            """
            The requested data.
            
            .Example response
            [source,json]
            ----
            [
              {
                "id": "1",
                "userName": "admin",
                "displayName": "admin",
                "firstName": "Max",
                "lastName": "Mustermann",
                "email": "max.mustermann@acme.example"
              }
            ]
            ----
            """
    )
    public Response getRoleUsers(@PathParam("roleName") String roleName, @Context HttpHeaders hh, @Context UserSession userSession, @Context HttpServletRequest req) {
        LOGGER.info("getRoleUsers roleName:{}", roleName);

        try {
            // Returns a List, so any order and duplicates come from the manager unchanged. No
            // mapping data is merged in.
            List<User> users = getIdentityManager().getRoleUsers(userSession, req, roleName);
            return Response.ok(users).build();
        }
        catch (Exception ex) {
            return ErrorResponse.forException(ex).languageFrom(hh).usingTracker(errorResponseServiceTracker).build();
        }
    }


    @GET
    @Path("/roles/{roleName}/mapped-roles")
    @Produces(APPLICATION_JSON_UTF8)
    @BpcRoleOrRightRequired(right = "IDENTITY_MANAGER_ROLES_READ", role = ROLE_IDENTITY_MANAGER_ADMIN)
    @ApiResponses(value = {
            @ApiResponse(responseCode = "200", description = "OK"),
            @ApiResponse(responseCode = "404", description = "The role does not exist"),
            @ApiResponse(responseCode = "503", description = "Not supported by the used identity provider")
    })
    @OperationDescription(
            summary = "Get mapped roles of a role.",
            description = "Get mapped roles of a role as a JSON array.\n" +
                    "\n" +
                    "When used with Keycloak one of these Keycloak roles are needed: admin, realm-admin, (view-realm AND view-clients)\n"
    )
    @ReturnDescription(
            """
                    The requested data.
                    
                    .Example response
                    [source,json]
                    ----
                    [
                       "offline_access",
                       "uma_authorization",
                       "uma_protection",
                       "bpcadmin",
                       "bpcuser"
                    ]
                    ----
                    """
    )
    public Response getRoleMappedRoles(@PathParam("roleName") String roleName, @Context HttpHeaders hh, @Context UserSession userSession, @Context HttpServletRequest req) {
        LOGGER.info("getRoleMappedRoles roleName:{}", roleName);

        try {
            // Asks the manager for the roles mapped to this role. Applying the IdP mappings is
            // left to getUserInfo and is not done here.
            Set<Role> roles = getIdentityManager().getRoleMappedRoles(userSession, req, roleName);
            return Response.ok(roles).build();
        }
        catch (Exception ex) {
            return ErrorResponse.forException(ex).languageFrom(hh).usingTracker(errorResponseServiceTracker).build();
        }
    }


    @POST
    @Path("/roles/{roleName}/mapped-roles/{mappedRoleName}")
    @Produces(APPLICATION_JSON_UTF8)
    @BpcRoleOrRightRequired(right = "IDENTITY_MANAGER_ROLES_UPDATE", role = ROLE_IDENTITY_MANAGER_ADMIN)
    @ApiResponses(value = {
            @ApiResponse(responseCode = "200", description = "OK"),
            @ApiResponse(responseCode = "404", description = "The roles do not exist"),
            @ApiResponse(responseCode = "503", description = "Not supported by the used identity provider")
    })
    @OperationDescription(
            summary = "Add a mapped role to a role.",
            description = "Add a mapped role to a role.\n" +
                    "\n" +
                    "When used with Keycloak one of these Keycloak roles are needed: admin, realm-admin, (manage-realm AND manage-clients)\n"
    )
    public Response addRoleMappedRole(@PathParam("roleName") String roleName, @PathParam("mappedRoleName") String mappedRoleName, @Context HttpHeaders hh, @Context UserSession userSession, @Context HttpServletRequest req) {
        LOGGER.info("addRoleMappedRole roleName:{}, mappedRoleName:{}", roleName, mappedRoleName);

        try {
            // The first path segment is the role that receives the mapping, and the second is the
            // role that gets mapped into it. The audit message below names them in the opposite
            // order.
            getIdentityManager().addRoleMappedRole(userSession, req, roleName, mappedRoleName);

            UserAuditLog.info(userSession, "addRoleMappedRole", String.format("Mapped role '%s' added to role '%s'", mappedRoleName, roleName));

            return Response.ok().build();
        }
        catch (Exception ex) {
            return ErrorResponse.forException(ex).languageFrom(hh).usingTracker(errorResponseServiceTracker).build();
        }
    }


    @DELETE
    @Path("/roles/{roleName}/mapped-roles/{mappedRoleName}")
    @Produces(APPLICATION_JSON_UTF8)
    @BpcRoleOrRightRequired(right = "IDENTITY_MANAGER_ROLES_UPDATE", role = ROLE_IDENTITY_MANAGER_ADMIN)
    @ApiResponses(value = {
            @ApiResponse(responseCode = "200", description = "OK"),
            @ApiResponse(responseCode = "404", description = "The roles do not exist"),
            @ApiResponse(responseCode = "503", description = "Not supported by the used identity provider")
    })
    @OperationDescription(
            summary = "Delete a mapped role from a role.",
            description = "Delete a mapped role from a role.\n" +
                    "\n" +
                    "When used with Keycloak one of these Keycloak roles are needed: admin, realm-admin, (manage-realm AND manage-clients)\n"
    )
    public Response deleteRoleMappedRole(@PathParam("roleName") String roleName, @PathParam("mappedRoleName") String mappedRoleName, @Context HttpHeaders hh, @Context UserSession userSession, @Context HttpServletRequest req) {
        LOGGER.info("deleteRoleMappedRole roleName:{}, mappedRoleName:{}", roleName, mappedRoleName);

        try {
            // Removes the mapping between the two roles in the same argument order as
            // addRoleMappedRole.
            getIdentityManager().deleteRoleMappedRole(userSession, req, roleName, mappedRoleName);

            UserAuditLog.info(userSession, "deleteRoleMappedRole", String.format("Mapped role '%s' removed from role '%s'", mappedRoleName, roleName));

            return Response.ok().build();
        }
        catch (Exception ex) {
            return ErrorResponse.forException(ex).languageFrom(hh).usingTracker(errorResponseServiceTracker).build();
        }
    }


    @POST
    @Path("/roles/{roleName}")
    @Produces(APPLICATION_JSON_UTF8)
    @BpcRoleOrRightRequired(right = "IDENTITY_MANAGER_ROLES_ADD", role = ROLE_IDENTITY_MANAGER_ADMIN)
    @ApiResponses(value = {
            @ApiResponse(responseCode = "200", description = "OK"),
            @ApiResponse(responseCode = "503", description = "Not supported by the used identity provider")
    })
    @OperationDescription(
            summary = "Add a role.",
            description = "Add a role.\n" +
                    "\n" +
                    "When used with Keycloak one of these Keycloak roles are needed: admin, realm-admin, (manage-realm AND manage-clients)\n"
    )
    public Response addRole(@PathParam("roleName") String roleName, @Context HttpHeaders hh, @Context UserSession userSession, @Context HttpServletRequest req) {
        LOGGER.info("addRole roleName:{}", roleName);

        try {
            // This overload takes only the role name and creates the role itself. addUserRole
            // calls a four-argument overload that assigns a role to a user instead.
            getIdentityManager().addRole(userSession, req, roleName);

            // The role name is recorded as the new value and the old value is null, the same
            // layout as addOrganisation.
            UserAuditLog.info(userSession, "addRole", "New role added", null, roleName);

            return Response.ok().build();
        }
        catch (Exception ex) {
            return ErrorResponse.forException(ex).languageFrom(hh).usingTracker(errorResponseServiceTracker).build();
        }
    }


    @DELETE
    @Path("/roles/{roleName}")
    @Produces(APPLICATION_JSON_UTF8)
    @BpcRoleOrRightRequired(right = "IDENTITY_MANAGER_ROLES_UPDATE", role = ROLE_IDENTITY_MANAGER_ADMIN)
    @ApiResponses(value = {
            @ApiResponse(responseCode = "200", description = "OK"),
            @ApiResponse(responseCode = "404", description = "The role does not exist"),
            @ApiResponse(responseCode = "503", description = "Not supported by the used identity provider")
    })
    @OperationDescription(
            summary = "Delete a role.",
            description = "Delete a role.\n" +
                    "\n" +
                    "When used with Keycloak one of these Keycloak roles are needed: admin, realm-admin, (manage-realm AND manage-clients)\n"
    )
    public Response deleteRole(@PathParam("roleName") String roleName, @Context HttpHeaders hh, @Context UserSession userSession, @Context HttpServletRequest req) {
        LOGGER.info("deleteRole roleName:{}", roleName);

        try {
            // Deletes the role itself. deleteUserRole uses a separate overload that only removes
            // the role from one user.
            getIdentityManager().deleteRole(userSession, req, roleName);

            // The role name goes into the old-value slot and the new value is null, the same
            // layout as deleteOrganisation.
            UserAuditLog.info(userSession, "deleteRole", "Role deleted", roleName, null);

            return Response.ok().build();
        }
        catch (Exception ex) {
            return ErrorResponse.forException(ex).languageFrom(hh).usingTracker(errorResponseServiceTracker).build();
        }
    }


    @GET
    @Path("/rights")
    @Produces(APPLICATION_JSON_UTF8)
    @BpcUserSessionRequired
    @ApiResponses(value = {
            @ApiResponse(responseCode = "200", description = "OK"),
            @ApiResponse(responseCode = "503", description = "Not supported by the used identity provider")
    })
    @OperationDescription(
            summary = "Get all rights.",
            description = "Get all rights as a JSON array."
    )
    @ReturnDescription(
            """
                    The requested data.
                    
                    .Example response
                    [source,json]
                    ----
                    [
                       "IDENTITY_MANAGER_USER_ORGANISATIONS_READ",
                       "CUSTOM_RIGHT"
                    ]
                    ----
                    """
    )
    public Response getRights(@Context HttpHeaders hh, @Context UserSession userSession, @Context HttpServletRequest req) {
        LOGGER.info("getRights");

        try {
            Set<Right> rights = new HashSet<>();

            UnsupportedIdentityProviderOperationsFallbackHandler handler = getUnsupportedIdentityProviderOperationsFallbackHandler();

            // The same merging rule as getRoles, applied to rights: manually mapped rights come
            // first, and an unsupported-operation failure from the manager is ignored only when at
            // least one mapped right exists.
            if (handler != null) {
                rights.addAll(handler.getManuallySetRightsFromIdpMappings());

                try {
                    rights.addAll(getIdentityManager().getRights(userSession, req));
                }
                catch (Exception ex) {
                    if (handler.isUnsupportedOperationException(ex)) {
                        if (rights.isEmpty()) {
                            throw ex;
                        }
                    }
                    else {
                        throw ex;
                    }
                }
            }
            else {
                rights.addAll(getIdentityManager().getRights(userSession, req));
            }

            return Response.ok(rights).build();
        }
        catch (Exception ex) {
            return ErrorResponse.forException(ex).languageFrom(hh).usingTracker(errorResponseServiceTracker).build();
        }
    }


    @GET
    @Path("/rights/{rightName}/users")
    @Produces(APPLICATION_JSON_UTF8)
    @BpcRoleOrRightRequired(right = "IDENTITY_MANAGER_RIGHTS_USERS_READ", role = ROLE_IDENTITY_MANAGER_ADMIN)
    @ApiResponses(value = {
            @ApiResponse(responseCode = "200", description = "OK"),
            @ApiResponse(responseCode = "404", description = "The right does not exist"),
            @ApiResponse(responseCode = "503", description = "Not supported by the used identity provider")
    })
    @OperationDescription(
            summary = "Get the users of a right.",
            description = "Get the users of a right as a JSON array."
    )
    @ReturnDescription(
            """
            The requested data.
            
            .Example response
            [source,json]
            ----
            [
              {
                "id": "1",
                "userName": "admin",
                "displayName": "admin",
                "firstName": "Max",
                "lastName": "Mustermann",
                "email": "max.mustermann@acme.example"
              }
            ]
            ----
            """
    )
    public Response getRightUsers(@PathParam("rightName") String rightName, @Context HttpHeaders hh, @Context UserSession userSession, @Context HttpServletRequest req) {
        LOGGER.info("getRightUsers rightName:{}", rightName);

        try {
            // A plain pass-through. The right name from the path reaches the manager unchecked.
            List<User> users = getIdentityManager().getRightUsers(userSession, req, rightName);
            return Response.ok(users).build();
        }
        catch (Exception ex) {
            return ErrorResponse.forException(ex).languageFrom(hh).usingTracker(errorResponseServiceTracker).build();
        }
    }


    @DELETE
    @Path("/rights/{rightName}")
    @BpcRoleOrRightRequired(right = "IDENTITY_MANAGER_RIGHTS_UPDATE", role = ROLE_IDENTITY_MANAGER_ADMIN)
    @ApiResponses(value = {
            @ApiResponse(responseCode = "200", description = "OK"),
            @ApiResponse(responseCode = "404", description = "The right does not exist"),
            @ApiResponse(responseCode = "503", description = "Not supported by the used identity provider")
    })
    @OperationDescription(
            summary = "Delete a right.",
            description = "Delete a right from all users."
    )
    public Response deleteRight(@PathParam("rightName") String rightName, @Context HttpHeaders hh, @Context UserSession userSession, @Context HttpServletRequest req) {
        LOGGER.info("deleteRight rightName:{}", rightName);

        try {
            // This overload takes only the right's name, and the audit text states the right was
            // removed from all users. The per-user variant in deleteUserRight also takes a user
            // id.
            getIdentityManager().deleteRight(userSession, req, rightName);

            UserAuditLog.info(userSession, "deleteRight", "Right '" + rightName + "' deleted from all users.");

            return Response.ok().build();
        }
        catch (Exception ex) {
            return ErrorResponse.forException(ex).languageFrom(hh).usingTracker(errorResponseServiceTracker).build();
        }
    }


    @GET
    @Path("/users/{userId}/organisations")
    @Produces(APPLICATION_JSON_UTF8)
    @BpcRoleOrRightRequired(right = "IDENTITY_MANAGER_USER_ORGANISATIONS_READ", role = ROLE_IDENTITY_MANAGER_ADMIN)
    @ApiResponses(value = {
            @ApiResponse(responseCode = "200", description = "OK"),
            @ApiResponse(responseCode = "404", description = "The user does not exist"),
            @ApiResponse(responseCode = "500",
                    description =
                            "Failure due to one of the following reasons:\n" +
                            "\n" +
                            "* No identity manager found or another failure\n"
            ),
            @ApiResponse(responseCode = "503", description = "Not supported by the used identity provider")
    })
    @OperationDescription(
            summary = "Get the organisations of a user.",
            description = "Get the organisations of a user as JSON a array.\n" +
                    "\n" +
                    "When used with Keycloak one of these Keycloak roles are needed: admin, realm-admin, manage-users, (view-users AND query-users)\n"
    )
    @ReturnDescription(
            """
                    If includeMappingInfo = false, then a list of organisations is returned:
                    
                    .Example response
                    [source,json]
                    ----
                    [
                       "acme"
                    ]
                    ----
                    If includeMappingInfo = true, a list of organisation objects with fields name, applicationMapped and defaultOrganisation is returned.
                    """
    )
    public Response getUserOrganisations(@Parameter(description = "the ID of the user") @PathParam("userId") String userId,
                                         @Parameter(description = "if true, return full organisation objects instead of organisation names") @QueryParam("includeMappingInfo") @DefaultValue("false") boolean includeMappingInfo,
                                         @Context HttpHeaders hh, @Context UserSession userSession, @Context HttpServletRequest req) {
        LOGGER.info("getUserOrganisations userId:{}", userId);

        try {
            // Both branches compute the full UserInfo, including roles, rights and mappings, and
            // then pick one part. The flag only chooses between enriched entries with source flags
            // and plain organisation objects.
            if (includeMappingInfo) {
                return Response.ok(getUserInfo(userSession, userId, req).enrichedOrganisations()).build();
            }
            else {
                return Response.ok(getUserInfo(userSession, userId, req).getOrganisations()).build();
            }
        }
        catch (Exception ex) {
            return ErrorResponse.forException(ex).languageFrom(hh).usingTracker(errorResponseServiceTracker).build();
        }
    }


    @POST
    @Path("/users/{userId}/organisations")
    @Consumes(MediaType.APPLICATION_JSON)
    @BpcRoleOrRightRequired(right = "IDENTITY_MANAGER_USERS_UPDATE", role = ROLE_IDENTITY_MANAGER_ADMIN)
    @ApiResponses(value = {
            @ApiResponse(responseCode = "200", description = "OK"),
            @ApiResponse(responseCode = "400", description = "Missing organisation name"),
            @ApiResponse(responseCode = "404", description = "The user does not exist"),
            @ApiResponse(responseCode = "500",
                    description =
                            "Failure due to one of the following reasons:\n" +
                            "\n" +
                            "* No identity manager found or another failure\n"
            ),
            @ApiResponse(responseCode = "503", description = "Not supported by the used identity provider")
    })
    @OperationDescription(
            summary = "Add an organisation to a user.",
            description =
                    "Add an organisation to a user by providing the data as JSON in the body.\n" +
                    "If the specified organisation does not exist, it is created.\n" +
                    "\n" +
                    ".Example body\n" +
                    "[source,json]\n" +
                    "----\n" +
                    "{\n" +
                    "   \"id\": \"acme\"\n" +
                    "}\n" +
                    "----\n" +
                    "\n" +
                    "When used with Keycloak one of these Keycloak roles are needed: admin, realm-admin, manage-users\n"
    )
    public Response addUserOrganisation(@Parameter(description = "the ID of the user") @PathParam("userId") String userId,
                                        AuthorityGroupAddDto addUserOrganisationDto,
                                        @Context UserSession userSession,
                                        @Context HttpHeaders hh,
                                        @Context HttpServletRequest req)
    {
        LOGGER.info("addUserOrganisation");

        try {
            // The DTO's authorityGroupId carries the organisation name. A null or empty value is
            // rejected as a bad request before the manager is contacted.
            String organisationName = addUserOrganisationDto.authorityGroupId();

            if (StringUtil.isNullOrEmpty(organisationName)) {
                throw new IdentityManagerException(CoreErrorCode.IM_BAD_REQUEST_EXCEPTION, "organisationName missing");
            }

            // This overload takes a user id and assigns the organisation to that user. It is
            // separate from addNewOrganisation, which creates an organisation without linking
            // anyone.
            getIdentityManager().addOrganisation(userSession, req, userId, organisationName);

            UserAuditLog.info(userSession, "addUserOrganisation", "Organisation '" + organisationName + "' added to user '" + userId + "'.");

            return Response.ok().build();
        }
        catch (Exception ex) {
            return ErrorResponse.forException(ex).languageFrom(hh).usingTracker(errorResponseServiceTracker).build();
        }
    }


    @DELETE
    @Path("/users/{userId}/organisations/{organisationName}")
    @BpcRoleOrRightRequired(right = "IDENTITY_MANAGER_USERS_UPDATE", role = ROLE_IDENTITY_MANAGER_ADMIN)
    @ApiResponses(value = {
            @ApiResponse(responseCode = "200", description = "OK"),
            @ApiResponse(responseCode = "404", description = "The user or organisation does not exist"),
            @ApiResponse(responseCode = "503", description = "Not supported by the used identity provider")
    })
    @OperationDescription(
            summary = "Delete the organisation of a user.",
            description = "Delete the organisation of a user.\n\nWhen used with Keycloak one of these Keycloak roles are needed: admin, realm-admin, manage-users\n"
    )
    public Response deleteUserOrganisation(@Parameter(description = "the ID of the user") @PathParam("userId") String userId,
            @Parameter(description = "the name of the organisation to delete") @PathParam("organisationName") String organisationName,
            @Context UserSession userSession, @Context HttpHeaders hh, @Context HttpServletRequest req) {
        LOGGER.info("deleteUserOrganisation");

        try {
            // The four-argument overload with a user id removes only this user's membership,
            // unlike the three-argument call in deleteOrganisation.
            getIdentityManager().deleteOrganisation(userSession, req, userId, organisationName);

            UserAuditLog.info(userSession, "deleteUserOrganisation", "Organisation '" + organisationName + "' deleted from user '" + userId + "'.");

            return Response.ok().build();
        }
        catch (Exception ex) {
            return ErrorResponse.forException(ex).languageFrom(hh).usingTracker(errorResponseServiceTracker).build();
        }
    }


    @GET
    @Path("/users/{userId}/roles")
    @Produces(APPLICATION_JSON_UTF8)
    @BpcRoleOrRightRequired(right = "IDENTITY_MANAGER_USER_ROLES_READ", role = ROLE_IDENTITY_MANAGER_ADMIN)
    @ApiResponses(value = {
            @ApiResponse(responseCode = "200", description = "OK"),
            @ApiResponse(responseCode = "404", description = "The user does not exist"),
            @ApiResponse(responseCode = "503", description = "Not supported by the used identity provider")
    })
    @OperationDescription(
            summary = "Get the roles of a user.",
            description = "Get the roles of a user as a JSON array.\n" +
                    "\n" +
                    "When used with Keycloak one of these Keycloak roles are needed: admin, realm-admin, manage-users, (view-users AND query-users)\n"
    )
    @ReturnDescription(
            """
                    If includeMappingInfo = false, then a list of roles is returned:
                    
                    .Example response
                    [source,json]
                    ----
                    [
                       "EAI Developer",
                       "System Administrator"
                    ]
                    ----
                    If includeMappingInfo = true, a list of role objects with fields name, idpMapped, applicationMapped and defaultRole is returned.
                    """
    )
    public Response getUserRoles(@Parameter(description = "the id of the user") @PathParam("userId") String userId,
                                 @Parameter(description = "if true, return full role objects instead of role names") @QueryParam("includeMappingInfo") @DefaultValue("false") boolean includeMappingInfo,
                                 @Context HttpHeaders hh, @Context UserSession userSession, @Context HttpServletRequest req) {
        LOGGER.info("getUserRoles userId:{}", userId);

        try {
            // As in getUserOrganisations, the whole UserInfo is built and then either the enriched
            // roles with their source flags or the plain roles are returned.
            if (includeMappingInfo) {
                return Response.ok(getUserInfo(userSession, userId, req).enrichedRoles()).build();
            }
            else {
                return Response.ok(getUserInfo(userSession, userId, req).getRoles()).build();
            }
        }
        catch (Exception ex) {
            return ErrorResponse.forException(ex).languageFrom(hh).usingTracker(errorResponseServiceTracker).build();
        }
    }


    @OperationDescription(
            summary = "Add a role to a user.",
            description =
                    "Add a role to a user by providing the data as JSON in the body.\n" +
                    "If the specified role does not exist, it is created.\n" +
                    "\n" +
                    ".Example body\n" +
                    "[source,json]\n" +
                    "----\n" +
                    "{\n" +
                    "   \"id\": \"EAI Developer\"\n" +
                    "}\n" +
                    "----\n"
    )
    @POST
    @Path("/users/{userId}/roles")
    @Consumes(MediaType.APPLICATION_JSON)
    @BpcRoleOrRightRequired(right = "IDENTITY_MANAGER_USERS_UPDATE", role = ROLE_IDENTITY_MANAGER_ADMIN)
    @ApiResponses(value = {
            @ApiResponse(responseCode = "200", description = "OK"),
            @ApiResponse(responseCode = "400", description = "Missing role name"),
            @ApiResponse(responseCode = "404", description = "The user does not exist"),
            @ApiResponse(responseCode = "503", description = "Not supported by the used identity provider")
    })
    public Response addUserRole(@Parameter(description = "the ID of the user") @PathParam("userId") String userId,
                                AuthorityGroupAddDto addUserRoleDto,
                                @Context UserSession userSession,
                                @Context HttpHeaders hh,
                                @Context HttpServletRequest req) {
        LOGGER.info("addUserRole");

        try {
            // The same DTO as for organisations, here carrying a role name. A null or empty name
            // gives IM_BAD_REQUEST_EXCEPTION.
            String roleName = addUserRoleDto.authorityGroupId();

            if (StringUtil.isNullOrEmpty(roleName)) {
                throw new IdentityManagerException(CoreErrorCode.IM_BAD_REQUEST_EXCEPTION, "roleName missing");
            }

            // The user-scoped overload of addRole, which takes the user id before the role name.
            getIdentityManager().addRole(userSession, req, userId, roleName);

            UserAuditLog.info(userSession, "addUserRole", "Role '" + roleName + "' added to user '" + userId + "'.");

            return Response.ok().build();
        }
        catch (Exception ex) {
            return ErrorResponse.forException(ex).languageFrom(hh).usingTracker(errorResponseServiceTracker).build();
        }
    }


    @DELETE
    @Path("/users/{userId}/roles/{roleName}")
    @Consumes(MediaType.APPLICATION_JSON)
    @BpcRoleOrRightRequired(right = "IDENTITY_MANAGER_USERS_UPDATE", role = ROLE_IDENTITY_MANAGER_ADMIN)
    @ApiResponses(value = {
            @ApiResponse(responseCode = "200", description = "OK"),
            @ApiResponse(responseCode = "404", description = "The user or role does not exist"),
            @ApiResponse(responseCode = "503", description = "Not supported by the used identity provider")
    })
    @OperationDescription(
            summary = "Delete the role of a user.",
            description = "Delete the role of a user."
    )
    public Response deleteUserRole(@Parameter(description = "the ID of the user") @PathParam("userId") String userId,
                                   @Parameter(description = "the name of the role to delete") @PathParam("roleName") String roleName,
                                   @Context UserSession userSession, @Context HttpHeaders hh, @Context HttpServletRequest req) {
        LOGGER.info("deleteUserRole");

        try {
            // Both path values are checked for null and rejected with IM_EXCEPTION. The user id is
            // checked first, so with both missing the message is "User id missing".
            if (userId == null) {
                throw new IdentityManagerException(CoreErrorCode.IM_EXCEPTION, "User id missing");
            }

            if (roleName == null) {
                throw new IdentityManagerException(CoreErrorCode.IM_EXCEPTION, "roleName missing");
            }

            // The user-scoped overload of deleteRole: the user id is followed by the role name.
            getIdentityManager().deleteRole(userSession, req, userId, roleName);

            UserAuditLog.info(userSession, "deleteUserRole", "Role '" + roleName + "' deleted from user '" + userId + "'.");

            return Response.ok().build();
        }
        catch (Exception ex) {
            return ErrorResponse.forException(ex).languageFrom(hh).usingTracker(errorResponseServiceTracker).build();
        }
    }


    @GET
    @Path("/users/{userId}/rights")
    @Produces(APPLICATION_JSON_UTF8)
    @BpcRoleOrRightRequired(right = "IDENTITY_MANAGER_USER_RIGHTS_READ", role = ROLE_IDENTITY_MANAGER_ADMIN)
    @ApiResponses(value = {
            @ApiResponse(responseCode = "200", description = "OK"),
            @ApiResponse(responseCode = "404", description = "The user does not exist"),
            @ApiResponse(responseCode = "503", description = "Not supported by the used identity provider")
    })
    @OperationDescription(
            summary = "Get the rights of a user.",
            description = "Get the rights of a user as a JSON array."
    )
    @ReturnDescription(
            """
                    If includeMappingInfo = false, then a list of rights is returned:
                    
                    .Example response
                    [source,json]
                    ----
                    [
                       "CUSTOM_RIGHT1",
                       "CUSTOM_RIGHT2"
                    ]
                    ----
                    If includeMappingInfo = true, a list of right objects with fields name and applicationMapped is returned.
                    """
    )
    public Response getUserRights(@Parameter(description = "the id of the user") @PathParam("userId") String userId,
                                  @Parameter(description = "if true, return full right objects instead of right names") @QueryParam("includeMappingInfo") @DefaultValue("false") boolean includeMappingInfo,
                                  @Context HttpHeaders hh, @Context UserSession userSession, @Context HttpServletRequest req) {
        LOGGER.info("getUserRights userId={}", userId);

        try {
            // The same choice between enriched and plain values, here for rights, built from the
            // full UserInfo.
            if (includeMappingInfo) {
                return Response.ok(getUserInfo(userSession, userId, req).enrichedRights()).build();
            }
            else {
                return Response.ok(getUserInfo(userSession, userId, req).getRights()).build();
            }
        }
        catch (Exception ex) {
            return ErrorResponse.forException(ex).languageFrom(hh).usingTracker(errorResponseServiceTracker).build();
        }
    }


    @OperationDescription(
            summary = "Add a right to a user.",
            description =
                    "Add a right to a user by providing the data as JSON in the body.\n" +
                    "If the specified right does not exist, it is created.\n" +
                    "\n" +
                    ".Example body\n" +
                    "[source,json]\n" +
                    "----\n" +
                    "{\n" +
                    "   \"id\": \"CUSTOM_RIGHT3\"\n" +
                    "}\n" +
                    "----\n"
    )
    @POST
    @Path("/users/{userId}/rights")
    @Consumes(MediaType.APPLICATION_JSON)
    @BpcRoleOrRightRequired(right = "IDENTITY_MANAGER_USERS_UPDATE", role = ROLE_IDENTITY_MANAGER_ADMIN)
    @ApiResponses(value = {
            @ApiResponse(responseCode = "200", description = "OK"),
            @ApiResponse(responseCode = "400", description = "Missing right name"),
            @ApiResponse(responseCode = "404", description = "The user does not exist"),
            @ApiResponse(responseCode = "503", description = "Not supported by the used identity provider")
    })
    public Response addUserRight(@Parameter(description = "the ID of the user") @PathParam("userId") String userId,
                                AuthorityGroupAddDto addUserRightDto,
                                @Context UserSession userSession, @Context HttpHeaders hh, @Context HttpServletRequest req)
    {
        LOGGER.info("addUserRight userId={}", userId);

        try {
            // A null or empty right name is rejected before the manager is contacted, with the
            // same bad-request code as for roles and organisations.
            String rightName = addUserRightDto.authorityGroupId();

            if (StringUtil.isNullOrEmpty(rightName)) {
                throw new IdentityManagerException(CoreErrorCode.IM_BAD_REQUEST_EXCEPTION, "rightName missing");
            }

            getIdentityManager().addRight(userSession, req, userId, rightName);

            UserAuditLog.info(userSession, "addUserRight", "Right '" + rightName + "' added to user '" + userId + "'.");

            return Response.ok().build();
        }
        catch (Exception ex) {
            // Unlike the sibling handlers, this one logs the failure with its stack trace before
            // building the error response, so failures of this endpoint also appear in the server
            // log.
            LOGGER.error("Failed to add user right.", ex);

            return ErrorResponse.forException(ex).languageFrom(hh).usingTracker(errorResponseServiceTracker).build();
        }
    }


    @DELETE
    @Path("/users/{userId}/rights/{rightName}")
    @Consumes(MediaType.APPLICATION_JSON)
    @BpcRoleOrRightRequired(right = "IDENTITY_MANAGER_USERS_UPDATE", role = ROLE_IDENTITY_MANAGER_ADMIN)
    @ApiResponses(value = {
            @ApiResponse(responseCode = "200", description = "OK"),
            @ApiResponse(responseCode = "404", description = "The user or right does not exist"),
            @ApiResponse(responseCode = "503", description = "Not supported by the used identity provider")
    })
    @OperationDescription(
            summary = "Delete the right of a user.",
            description = "Delete the right of a user."
    )
    public Response deleteUserRight(@Parameter(description = "the ID of the user") @PathParam("userId") String userId,
                                    @Parameter(description = "the name of the right to delete") @PathParam("rightName") String rightName,
                                    @Context UserSession userSession, @Context HttpHeaders hh, @Context HttpServletRequest req) {
        LOGGER.info("deleteUserRight");

        try {
            // No input checks here, so a missing user or right is reported only by the manager's
            // exception.
            getIdentityManager().deleteRight(userSession, req, userId, rightName);

            UserAuditLog.info(userSession, "deleteUserRight", "Right '" + rightName + "' deleted from user '" + userId + "'.");

            return Response.ok().build();
        }
        catch (Exception ex) {
            return ErrorResponse.forException(ex).languageFrom(hh).usingTracker(errorResponseServiceTracker).build();
        }
    }


    @GET
    @Path("/users/{userId}")
    @Produces(APPLICATION_JSON_UTF8)
    @BpcRoleOrRightRequired(right = "IDENTITY_MANAGER_USER_READ", role = ROLE_IDENTITY_MANAGER_ADMIN)
    @ApiResponses(value = {
            @ApiResponse(responseCode = "200", description = "OK", content = @Content(schema = @Schema(implementation = UserResponseDto.class))),
            @ApiResponse(responseCode = "404", description = "The user does not exist"),
            @ApiResponse(responseCode = "503", description = "Not supported by the used identity provider")
    })
    @OperationDescription(
            summary = "Get the data of a user.",
            description = "Get the data of a user.\n" +
                    "\n" +
                    "When used with Keycloak one of these Keycloak roles are needed: admin, realm-admin, manage-users, (query-users and view-users)\n"
    )
    @ReturnDescription(
            """
                    The requested data.
                    
                    .Example response
                    [source,json]
                    ----
                    {
                       "id": "66",
                       "userName": "em",
                       "firstName": "Erika",
                       "lastName": "Musterfrau",
                       "displayName": "em",
                       "email": "em@acme.example",
                       "organisations": [
                         "acme"
                       ],
                       "roles": [
                         "bpcadmin"
                       ],
                       "rights": [
                         "loadModule_vam",
                         "loadModule_monitor",
                         "loadModule_dashboard"
                       ]
                    }
                    ----
                    """
    )
    public Response getUser(@Parameter(description = "the ID of the user") @PathParam("userId") String userId,
                            @Context HttpHeaders hh, @Context UserSession userSession, @Context HttpServletRequest req) {
        LOGGER.info("getUser userId={}", userId);

        try {
            // The response body is the UserResponseDto built inside UserInfo from the user and the
            // enriched sets. This makes it the view with IdP mappings applied, not the raw manager
            // record.
            return Response.ok(getUserInfo(userSession, userId, req).getUserResponseDto()).build();
        }
        catch (Exception ex) {
            return ErrorResponse.forException(ex).languageFrom(hh).usingTracker(errorResponseServiceTracker).build();
        }
    }



    /*****
     * Generates the {@link UserInfo} for the given userId.
     * Will apply custom IdP mappings if defined.
     */
    private UserInfo getUserInfo(UserSession userSession, String userId, HttpServletRequest req) throws IdentityManagerException {
        // Runs in stages: read the user, collect organisations, roles and rights from the manager,
        // copy them, apply the IdP mappings to the copies, then compare the copies with the
        // originals to set each entry's source flags. The untouched originals are the baseline
        // that tells manager-supplied entries apart from mapping-added ones.
        LOGGER.info("getUserInfo userSession=..., userId={}", userId);

        IdentityManager identityManager = getIdentityManager();

        // Failures of this lookup are not caught, so a missing user or an unreachable manager ends
        // the whole call. A null result is turned into UserNotFoundException.
        User user = identityManager.getUser(userSession, req, userId);
        if (user == null) {
            throw new UserNotFoundException(userId);
        }


        Set<Organisation> idpOrganisations = new HashSet<>();

        // IDP organisations


        boolean defaultOrganisationAdded = false;

        // Any Throwable is swallowed, so a provider that cannot list a user's organisations
        // behaves as though the user had none.
        try {
            Set<Organisation> userOrganisationsList = identityManager.getUserOrganisations(userSession, req, userId);
            if (userOrganisationsList != null) {
                idpOrganisations.addAll(userOrganisationsList);
            }
        }
        catch (Throwable e) { /** ignore **/ }

        // An empty set, whether from the manager or from a swallowed failure, is replaced by the
        // default organisation. defaultOrganisationAdded records this so that the flag below marks
        // the default only when it was filled in here.
        if (idpOrganisations.isEmpty()) {
            idpOrganisations.add(OrganisationFactory.getDefaultOrganisation());
            defaultOrganisationAdded = true;
        }


        // IDP roles

        Set<Role> directRoles = new HashSet<>();
        // idpRoles holds every role the manager reports for the user. directRoles holds those
        // assigned directly, and the difference between the two decides the idpMapped flag.
        Set<Role> idpRoles = new HashSet<>();

        try {
            Set<Role> userRolesList = identityManager.getUserRoles(userSession, req, userId);
            if (userRolesList != null) {
                idpRoles.addAll(userRolesList);
            }

            // When the manager distinguishes indirect roles, the direct ones are fetched
            // separately. Otherwise every reported role counts as direct. If getUserRoles succeeds
            // but getUserDirectRoles throws, idpRoles stays filled while directRoles stays empty,
            // and then every reported role is flagged as idpMapped.
            if (identityManager.supportsIndirectRoles()) {
                directRoles.addAll(identityManager.getUserDirectRoles(userSession, req, userId));
            }
            else {
                directRoles.addAll(idpRoles);
            }
        }
        catch (Throwable e) { /** ignore **/ }


        // The built-in BPC user role is added to the working set but not to idpRoles. So it is
        // flagged as applicationMapped unless the manager already reported it, and it always gets
        // the defaultRole flag.
        Role bpcUserRole = RolesFactory.getBpcUserRole();

        Set<Role> userRoles = new HashSet<>(idpRoles);
        userRoles.add(bpcUserRole);


        // IDP rights

        Set<Right> idpRights = new HashSet<>();

        try {
            // Rights follow the same best-effort rule as organisations: a null result or any
            // Throwable leaves idpRights empty, with no default added.
            Set<Right> userRightsList = identityManager.getUserRights(userSession, req, userId);
            if (userRightsList != null) {
                idpRights.addAll(userRightsList);
            }
        }
        catch (Throwable e) { /** ignore **/ }



        // Working copies for the mapping step, so that idpOrganisations and idpRights keep the
        // manager's view for the flag comparisons below. userRoles was already copied from
        // idpRoles above.
        Set<Organisation> userOrganisations = new HashSet<>(idpOrganisations);
        Set<Right> userRights = new HashSet<>(idpRights);



        try {
            // Mappings apply only when both the configuration and its mappings are non-null. Any
            // exception is logged, and the enrichment then proceeds with the copies as they stand.
            IdentityProviderConfiguration idpConfiguration = getCoreModule().getCurrentIdentityProviderConfiguration();

            if (idpConfiguration != null) {
                IdentityProviderMappings identityProviderMappings = idpConfiguration.getIdentityProviderMappings();

                if (identityProviderMappings != null) {
                    // The applier receives the three working sets, and whatever they hold after
                    // applyIdentityProviderMappings is what the enrichment loops below see.
                    IdentityProviderMappingsApplyer identityProviderMappingsApplyer = new IdentityProviderMappingsApplyer(userOrganisations, userRoles, userRights);
                    identityProviderMappingsApplyer.applyIdentityProviderMappings(identityProviderMappings);
                }
            }
        }
        catch (Exception ex) {
            LOGGER.error("Failed to apply the identity provider mappings.", ex);
        }



        Set<EnrichedOrganisation> enrichedOrganisations = new HashSet<>();

        // Compared against a fresh default organisation, which relies on Organisation equality,
        // not identity.
        Organisation defaultOrganisation = OrganisationFactory.getDefaultOrganisation();
        for (Organisation org : userOrganisations) {
            // An entry absent from the manager's organisations counts as applicationMapped. For
            // example, with no organisations from the manager and a mapping adding "acme", acme is
            // applicationMapped, while the default organisation is not applicationMapped but
            // carries the default flag.
            boolean applicationMapped = !idpOrganisations.contains(org);
            boolean defaultOrganisationFlag = defaultOrganisationAdded && org.equals(defaultOrganisation);
            enrichedOrganisations.add(new EnrichedOrganisation(org.getName(), applicationMapped, defaultOrganisationFlag));
        }


        Set<EnrichedRole> enrichedRoles = new HashSet<>();

        for (Role role : userRoles) {
            // For example, with manager roles {A, B}, direct roles {A}, a mapping adding C, and
            // the BPC user role: A gets no flags, B is idpMapped, C is applicationMapped, and the
            // BPC user role is applicationMapped and defaultRole.
            boolean direct = directRoles.contains(role);
            boolean idpMapped = idpRoles.contains(role) && !direct;
            boolean applicationMapped = !idpRoles.contains(role);
            boolean defaultRole = role.equals(bpcUserRole);
            enrichedRoles.add(new EnrichedRole(role.getName(), idpMapped, applicationMapped, defaultRole));
        }


        Set<EnrichedRight> enrichedRights = new HashSet<>();

        for (Right right : userRights) {
            // A right counts as applicationMapped when the manager did not report it, so only
            // rights added by the mappings carry the flag.
            boolean applicationMapped = !idpRights.contains(right);
            enrichedRights.add(new EnrichedRight(right.getName(), applicationMapped));
        }


        // Bundles the user with the three enriched sets. The per-user endpoints read their parts
        // from this object, and getUser builds its DTO from it.
        return new UserInfo(user, enrichedOrganisations, enrichedRoles, enrichedRights);
    }

}
