/*
 * Authenticates users through a JAAS login context, keeps the resulting JaasSession objects in an
 * in-memory map keyed by session id, and serves user, organisation, role and right administration
 * against the backing engine of the configured login module. Login, requestUserSession and
 * updateSession add sessions; checkSession, logout and updateSession read or remove them. Each
 * management call first finds a backing engine by matching the login module's package against
 * registered BackingEngineFactory services. It then delegates to that engine when it implements
 * IdentityManager, or maps the call onto plain engine operations. Unsupported operations may go to
 * an optional fallback handler, and writes serialise on one static lock.
 */
package de.solnotor.bpc.core.auth.jaas;

import de.solnotor.bpc.api.CoreBundleConfiguration;
import de.solnotor.bpc.api.auth.Organisation;
import de.solnotor.bpc.api.auth.Right;
import de.solnotor.bpc.api.auth.Role;
import de.solnotor.bpc.api.auth.User;
import de.solnotor.bpc.api.auth.UserSession;
import de.solnotor.bpc.api.auth.idp.IdentityProvider;
import de.solnotor.bpc.api.auth.idp.UserSessionRequest;
import de.solnotor.bpc.api.auth.jaas.BpcCallbackHandler;
import de.solnotor.bpc.api.exception.BackingEngineNotFoundException;
import de.solnotor.bpc.api.exception.IdentityProviderException;
import de.solnotor.bpc.api.identityManagement.IdentityManager;
import de.solnotor.bpc.api.identityManagement.IdentityManagerException;
import de.solnotor.bpc.api.identityManagement.IdentityManagerUnsupportedOperationException;
import de.solnotor.bpc.core.auth.UnsupportedIdentityProviderOperationsFallbackHandler;
import de.solnotor.bpc.core.auth.idp.HttpUserSessionRequest;
import de.solnotor.bpc.core.auth.idp.IdentityProviderWithUnsupportedOperationsFallbackHandler;
import de.solnotor.bpc.core.exception.CoreErrorCode;
import de.solnotor.bpc.util.Generic;
import de.solnotor.bpc.util.MapUtil;
import de.solnotor.bpc.util.UUIDGenerator;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.security.auth.login.AppConfigurationEntry;
import javax.security.auth.login.Configuration;
import javax.security.auth.login.LoginContext;
import javax.security.auth.login.LoginException;
import javax.servlet.http.HttpServletRequest;

import org.apache.karaf.jaas.boot.principal.GroupPrincipal;
import org.apache.karaf.jaas.boot.principal.RolePrincipal;
import org.apache.karaf.jaas.modules.BackingEngine;
import org.apache.karaf.jaas.modules.BackingEngineFactory;
import org.apache.karaf.jaas.modules.encryption.EncryptionSupport;
import org.apache.karaf.jaas.modules.properties.PropertiesBackingEngine;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.osgi.framework.BundleContext;
import org.osgi.framework.InvalidSyntaxException;
import org.osgi.framework.ServiceReference;

/**
 * Each instance owns its own session map and login context id. BACKING_ENGINE_LOCK is static, so
 * instances built for different login contexts still block each other's write operations. The
 * fallback handler is optional and is consulted only in the places that test it for null.
 */
public class JaasProvider implements IdentityProvider, IdentityManager, IdentityProviderWithUnsupportedOperationsFallbackHandler {


    private static final Logger LOGGER = LogManager.getLogger(JaasProvider.class);

    public static final String KARAF = "karaf";
    public static final String JDBC = "jdbc";

    /**
     * Used only to find BackingEngineFactory services, and to get and release them during each
     * backing engine lookup.
     */
    private final BundleContext bundleContext;
    /**
     * Live sessions keyed by session id. Entries are added by a successful login and removed by
     * logout, by updateSession for the replaced session, or by checkSession once expired.
     * ConcurrentHashMap.get and remove throw NullPointerException for a null key, which is why the
     * private checkSession tests for null before looking anything up.
     */
    private final Map<String, UserSession> sessionMap;
    /**
     * Not final, because setSessionExpirationInMinutes can change it at runtime. The value is read
     * only when login builds a new JaasSession, so the setter does not touch sessions that are
     * already stored.
     */
    private int sessionExpirationInMinutes;
    /**
     * Names the JAAS configuration entry used in two places: login creates its LoginContext with
     * it, and the backing engine lookup reads the login module options of the same entry. Both
     * therefore refer to the same application configuration.
     */
    private final String loginContextId;
    /**
     * Optional, and null until the setter is called. When present, login adds its organisations,
     * roles and rights to the subject as principals. Some of the management methods also ask it
     * when the backing engine reports an operation as unsupported.
     */
    private UnsupportedIdentityProviderOperationsFallbackHandler unsupportedIdentityProviderOperationsFallbackHandler;
    /**
     * Read here only for the name of the session cookie in requestUserSession.
     */
    private final CoreBundleConfiguration coreBundleConfiguration;
    /**
     * Static, so it serialises write operations across all instances of this class, not just
     * within one. Read methods such as getUsers and checkUserPassword do not take it.
     */
    private static final Object BACKING_ENGINE_LOCK = new Object();

    /**
     * Only stores its arguments. No backing engine lookup and no JAAS configuration read happens
     * until the first login or management call, so a wrong loginContextId shows up only then.
     */
    public JaasProvider(BundleContext bundleContext, String loginContextId, int sessionExpirationInMinutes, CoreBundleConfiguration coreBundleConfiguration) {
        LOGGER.info("JaasProvider bundleContext={}, loginContextId={}, sessionExpirationInMinutes={}, coreBundleConfiguration=...", bundleContext, loginContextId, sessionExpirationInMinutes);
        this.bundleContext = bundleContext;
        this.sessionMap = new ConcurrentHashMap<String, UserSession>();
        this.loginContextId = loginContextId;
        this.sessionExpirationInMinutes = sessionExpirationInMinutes;
        this.coreBundleConfiguration = coreBundleConfiguration;
    }

    /**
     * Only logs. Sessions still held in sessionMap are neither destroyed nor removed here, unlike
     * logout, which calls destroy on the session it removes.
     */
    @Override
    public void destroy() {
        LOGGER.info("destroy");
    }

    public String getLoginContextId() {
        return loginContextId;
    }

    @Override
    public UnsupportedIdentityProviderOperationsFallbackHandler getUnsupportedIdentityProviderOperationsFallbackHandler() {
        return unsupportedIdentityProviderOperationsFallbackHandler;
    }

    @Override
    public void setUnsupportedIdentityProviderOperationsFallbackHandler(UnsupportedIdentityProviderOperationsFallbackHandler unsupportedIdentityProviderOperationsFallbackHandler) {
        this.unsupportedIdentityProviderOperationsFallbackHandler = unsupportedIdentityProviderOperationsFallbackHandler;
    }

    public void setSessionExpirationInMinutes(int sessionExpirationInMinutes) {
        this.sessionExpirationInMinutes = sessionExpirationInMinutes;
    }

    /**
     * Ownership is decided by type alone, because sessionMap is not consulted. Any JaasSession
     * counts, including one that has expired, been logged out, or been created by another
     * JaasProvider instance.
     */
    @Override
    public boolean isOwner(UserSession userSession) {
        return userSession instanceof JaasSession;
    }

    /**
     * The interval argument appears only in the log line. Validity depends solely on whether the
     * session id is still in sessionMap and not past its expiration date. The returned object is
     * the stored session, which can be a different instance from the one passed in.
     */
    @Override
    public UserSession checkSession(UserSession userSession, long sessionCheckIntervalInSeconds) {
        LOGGER.debug("checkSession userSession=..., sessionCheckIntervalInSeconds={}", sessionCheckIntervalInSeconds);
        if (userSession == null) {
            return null;
        }

        return this.checkSession(userSession.getSessionId());
    }

    /**
     * Looks the id up and expires it on the spot. Example: with an expiration date of
     * 12:00:00.000, a call at 11:59:59.000 gives diff = 1000 ms and returns the session. A call at
     * exactly 12:00:00.000 gives diff = 0, so the entry is removed and null is returned.
     */
    private UserSession checkSession(String sessionId) {
        LOGGER.debug("checkSession");
        // Needed before the map lookup, since ConcurrentHashMap.get throws on a null key.
        // requestUserSession passes a cookie value that may be absent and relies on null simply
        // meaning no session.
        if (sessionId == null) {
            return null;
        }

        UserSession userSession = this.sessionMap.get(sessionId);
        if (userSession != null) {
            long diff = userSession.getExpirationDate().getTime() - new Date().getTime();
            if (diff <= 0) {
                LOGGER.debug("session expired");
                // Expired entries leave the map here, when they are looked up. An expired session
                // that is never looked up again stays in sessionMap until logout or updateSession
                // removes it.
                this.sessionMap.remove(sessionId);
                userSession = null;
            }
        }

        return userSession;
    }

    /**
     * Packs plain credentials into a fresh BpcCallbackHandlerImpl and runs the callback-based
     * login. password.toCharArray() runs before any try block, so a null password fails with a
     * NullPointerException rather than an IdentityProviderException.
     */
    @Override
    public UserSession login(String tenant, String username, String password) throws IdentityProviderException {
        LOGGER.debug("login");
        BpcCallbackHandler cbh = new BpcCallbackHandlerImpl();
        cbh.setPassword(password.toCharArray());
        cbh.setUsername(username);
        cbh.setTenant(tenant);
        return this.login(cbh);
    }

    /**
     * The steps run in a fixed order: JAAS authentication, then principals from the fallback
     * handler, then the JaasSession, then the bpcNoFrontend role check, and only then publication
     * in sessionMap. The session is built with the callback handler, and updateSession reads it
     * back from there to log in again without asking for the password.
     */
    @Override
    public UserSession login(BpcCallbackHandler bpcCallbackHandler) throws IdentityProviderException {
        LOGGER.debug("login");

        try {
            // JAAS resolves the configuration entry named loginContextId, and the handler answers
            // the login modules' callbacks from the values set on it. A missing entry, as well as
            // a failed authentication, surfaces as LoginException.
            LoginContext lc = new LoginContext(this.loginContextId, bpcCallbackHandler);
            lc.login();

            // Runs only after lc.login() succeeded. The fallback store can therefore add
            // authorisations to an authenticated subject, but it cannot let a failed login
            // through. The lookups use the handler's username.
            if (this.unsupportedIdentityProviderOperationsFallbackHandler != null) {
                Set<Organisation> userOrganisations = this.unsupportedIdentityProviderOperationsFallbackHandler.getUserOrganisations(bpcCallbackHandler.getUsername());
                // A null set returned by the handler would make this loop throw. That runtime
                // error lands in the generic catch as UNEXPECTED, so the whole login fails. The
                // same holds for the role and right loops below.
                for (Organisation userOrganisation : userOrganisations) {
                    // Organisations become GroupPrincipal instances. This matches addOrganisation,
                    // which stores organisation membership as a group of the backing engine.
                    lc.getSubject().getPrincipals().add(new GroupPrincipal(userOrganisation.getName()));
                }

                Set<Role> userRoles = this.unsupportedIdentityProviderOperationsFallbackHandler.getUserRoles(bpcCallbackHandler.getUsername());
                for (Role userRole : userRoles) {
                    // Roles become RolePrincipal instances, so a role granted only through the
                    // fallback store still counts in the bpcNoFrontend check below.
                    lc.getSubject().getPrincipals().add(new RolePrincipal(userRole.getName()));
                }

                Set<Right> userRights = this.unsupportedIdentityProviderOperationsFallbackHandler.getUserRights(bpcCallbackHandler.getUsername());
                for (Right userRight : userRights) {
                    // getRights and addRight treat rights as unsupported for plain backing
                    // engines. Rights therefore reach a plain-engine subject only as
                    // RightPrincipal from the fallback store.
                    lc.getSubject().getPrincipals().add(new RightPrincipal(userRight.getName()));
                }
            }

            // Each login performs a fresh backing engine lookup and build. A lookup error aborts
            // the login with IDENTITY_PROVIDER_CONFIG, while having no matching factory passes
            // null into the session.
            JaasSession session = new JaasSession(lc, bpcCallbackHandler, getBackingEngine(), this.sessionExpirationInMinutes);

            // Checked after the principals are merged, so the role may come from the login module
            // or from the fallback handler. A denied session is never put into sessionMap, so its
            // id cannot be used with checkSession.
            if (session.hasRole("bpcNoFrontend")) {
                LOGGER.warn("Login denied because user has role bpcNoFrontend");
                throw new IdentityProviderException(
                        CoreErrorCode.AUTHENTICATION_ROLE_CHECK_FAILED,
                        "CORE_ERROR_IDENTITY_PROVIDER_LOGIN_FAILED_USER_HAS_ROLE",
                        MapUtil.mapOf("role", "bpcNoFrontend")
                );
            }

            this.sessionMap.put(session.getSessionId(), session);
            return session;
        } catch (IdentityProviderException ex) {
            // Placed ahead of the generic catch so that the role-check denial and backing engine
            // errors keep their own error code instead of being rewrapped as UNEXPECTED.
            throw ex;
        } catch (LoginException ex) {
            // Covers both a failed authentication and a missing JAAS configuration entry. The
            // cause is kept in the new exception.
            LOGGER.error("Error login", ex);
            throw new IdentityProviderException(
                    CoreErrorCode.AUTHENTICATION_LOGIN_FAILED,
                    "CORE_ERROR_IDENTITY_PROVIDER_LOGIN_FAILED",
                    ex
            );
        } catch (Exception ex) {
            // Any other failure ends here, for example a runtime error from the fallback handler
            // or from the JaasSession constructor.
            LOGGER.error("Unexpected error login", ex);
            throw new IdentityProviderException(
                    CoreErrorCode.UNEXPECTED,
                    "CORE_ERROR_IDENTITY_PROVIDER_LOGIN_FAILED",
                    ex
            );
        }
    }



    /**
     * Switches tenant by logging in again with the credentials held by the old session's callback
     * handler. The old entry is removed only after the new login returned. If that login throws,
     * the old session stays in sessionMap and remains valid.
     */
    @Override
    public UserSession updateSession(UserSession oldSession, String newTenant) throws IdentityProviderException {
        LOGGER.debug("updateSession");

        // Also rejects null, since instanceof is false for null. A session of any other type
        // yields the same configuration error.
        if (!(oldSession instanceof JaasSession oldJaasSession)) {
            throw new IdentityProviderException(
                    CoreErrorCode.IDENTITY_PROVIDER_CONFIG,
                    "CORE_ERROR_IDENTITY_PROVIDER_JAAS_SESSION_UPDATE_FAILED"
            );
        }

        if (oldJaasSession.getBpcCallbackHandler() == null) {
            throw new IdentityProviderException(
                    CoreErrorCode.IDENTITY_PROVIDER_CONFIG,
                    "CORE_ERROR_IDENTITY_PROVIDER_JAAS_SESSION_UPDATE_FAILED"
            );
        }

        BpcCallbackHandler bpcCallbackHandler = oldJaasSession.getBpcCallbackHandler();
        // This changes the handler object that the old session still references. The old session
        // therefore sees the new tenant too, even when the login below fails.
        bpcCallbackHandler.setTenant(newTenant);
        // Runs the complete login flow again, including the fallback principals, the bpcNoFrontend
        // check and storing the new session in sessionMap.
        UserSession newSession = this.login(bpcCallbackHandler);

        // Only the map entry is dropped. Unlike logout, destroy is not called on the old session.
        this.sessionMap.remove(oldSession.getSessionId());
        return newSession;
    }

    /**
     * An unknown id is a no-op, because remove returns null and destroy is skipped. A null id
     * reaches ConcurrentHashMap.remove, which throws NullPointerException.
     */
    @Override
    public void logout(String sessionId) {
        LOGGER.debug("logout");
        UserSession session = this.sessionMap.remove(sessionId);
        if (session != null) {
            session.destroy();
        }
    }

    /**
     * Answers whether updateUserPassword(userName, oldPassword, newPassword) can work.
     * Properties-backed engines count as supported. For any other engine it looks for
     * checkPassword and updatePassword, each taking two String parameters, among the methods
     * declared by the engine's own class. Methods inherited from a superclass therefore do not
     * count and give false.
     */
    @Override
    public boolean canUpdateUserPasswords() throws IdentityProviderException {
        LOGGER.info("canUpdateUserPasswords");
        BackingEngine backingEngine = this.getBackingEngine();
        // No factory matched the login module, so there is nothing to write passwords to. A lookup
        // error is not turned into false; it propagates from getBackingEngine as
        // IdentityProviderException.
        if (backingEngine == null) {
            return false;
        } else if (backingEngine instanceof PropertiesBackingEngine) {
            return true;
        }

        try {
            // getDeclaredMethod throws NoSuchMethodException rather than returning null. Each
            // comparison is therefore true whenever its lookup succeeds, and the result is true
            // only if both lookups succeed.
            boolean checkPasswordMethodExists = backingEngine.getClass().getDeclaredMethod("checkPassword", String.class, String.class) != null;
            boolean updatePasswordMethodExists = backingEngine.getClass().getDeclaredMethod("updatePassword", String.class, String.class) != null;
            return checkPasswordMethodExists && updatePasswordMethodExists;
        } catch (NullPointerException | NoSuchMethodException ex) {
            return false;
        }
    }

    /**
     * Self-service password change. Under the shared lock it verifies the old password and then
     * writes the new one, so two concurrent changes cannot interleave their check and write.
     * Properties-backed engines go through the private helpers; other engines go through
     * reflective calls to their own checkPassword and updatePassword.
     */
    @Override
    public void updateUserPassword(String userName, String oldPassword, String newPassword) throws IdentityProviderException {
        LOGGER.info("updateUserPassword userName={}, oldPassword=..., newPassword=...", userName);
        synchronized (BACKING_ENGINE_LOCK) {
            try {
                // A missing engine, like a failed lookup, arrives here as
                // IdentityProviderException and is passed on unchanged by the first catch.
                BackingEngine backingEngine = this.getBackingEngineOrThrowExceptionWhenMissing();

                if (backingEngine instanceof PropertiesBackingEngine propertiesBackingEngine) {
                    // additionalPlainTextCheck is false, so the old password must pass the
                    // engine's EncryptionSupport check. A user absent from the store also fails
                    // here with the does-not-match error.
                    if (!checkUserPassword(propertiesBackingEngine, userName, oldPassword, false)) {
                        throw new IdentityProviderException(
                                CoreErrorCode.AUTHENTICATION_UNAUTHORIZED,
                                "CORE_ERROR_IDENTITY_PROVIDER_UPDATE_USER_PASSWORD_DOES_NOT_MATCH"
                        );
                    }

                    updateUserPassword(propertiesBackingEngine, userName, newPassword);
                } else {
                    // Resolved on every call, not cached. If the engine class does not declare the
                    // method, the NoSuchMethodException ends in the generic catch as UNEXPECTED;
                    // canUpdateUserPasswords answers the same question beforehand.
                    Method checkPasswordMethod = backingEngine.getClass().getDeclaredMethod("checkPassword", String.class, String.class);
                    // invoke returns the boxed result, and equals(false) compares it with
                    // Boolean.FALSE, so only an explicit false counts as a wrong password. An
                    // exception raised inside the invoked method arrives wrapped in
                    // InvocationTargetException. It therefore lands in the generic catch, not in
                    // the unsupported-operation catch.
                    if (checkPasswordMethod.invoke(backingEngine, userName, oldPassword).equals(false)) {
                        throw new IdentityProviderException(
                                CoreErrorCode.AUTHENTICATION_UNAUTHORIZED,
                                "CORE_ERROR_IDENTITY_PROVIDER_UPDATE_USER_PASSWORD_DOES_NOT_MATCH"
                        );
                    }

                    Method updatePasswordMethod = backingEngine.getClass().getDeclaredMethod("updatePassword", String.class, String.class);
                    updatePasswordMethod.invoke(backingEngine, userName, newPassword);
                }
            } catch (IdentityProviderException ex) {
                throw ex;
            } catch (UnsupportedOperationException ex) {
                // Reached when a call made directly in the try, such as the properties engine's
                // addUser, throws UnsupportedOperationException. It is then reported as
                // unsupported rather than unexpected.
                throw new IdentityProviderException(
                        CoreErrorCode.IDENTITY_PROVIDER_UNSUPPORTED_OPERATION,
                        "CORE_ERROR_IDENTITY_PROVIDER_UPDATE_USER_PASSWORD_UNSUPPORTED"
                );
            } catch (Exception ex) {
                throw new IdentityProviderException(
                        CoreErrorCode.UNEXPECTED,
                        "CORE_ERROR_IDENTITY_PROVIDER_UPDATE_USER_PASSWORD",
                        ex
                );
            }
        }
    }

    /**
     * An existing valid session named by the cookie wins. Otherwise a form login is tried, but
     * only when both the username and password fields are present. Returns null when neither
     * applies, and throws IllegalArgumentException, not IdentityProviderException, for any other
     * request type.
     */
    @Override
    public UserSession requestUserSession(UserSessionRequest userSessionRequest) throws IdentityProviderException {
        LOGGER.debug("requestUserSession");
        if (!(userSessionRequest instanceof HttpUserSessionRequest httpUserSessionRequest)) {
            throw new IllegalArgumentException("only support HttpUserSessionRequest");
        }

        // The cookie may be absent, and checkSession treats a null id as no session. An expired id
        // is removed from sessionMap along the way.
        String sessionId = httpUserSessionRequest.getCookieValue(this.coreBundleConfiguration.getCookieName());
        UserSession userSession = this.checkSession(sessionId);
        if (userSession == null) {
            String username = httpUserSessionRequest.getFormParam("username");
            String password = httpUserSessionRequest.getFormParam("password");
            // With only one of the two fields set, no login is tried and the method returns null
            // instead of an error.
            if (username != null && password != null) {
                // Login failures, including the bpcNoFrontend denial, propagate to the caller as
                // IdentityProviderException.
                userSession = this.login(
                        Generic.getValueOrDefault(httpUserSessionRequest.getFormParam("tenantname"), ""),
                        username,
                        password
                );
            }
        }
        return userSession;
    }

    /**
     * Get the backing engine of the login module configured for the current login context.
     * The backing engine factory is matched by the package name of the login module class.
     *
     * @return the backing engine or null if it was not found
     * @throws InvalidSyntaxException when the service references could not be searched
     */
    private BackingEngine getBackingEngineOfCurrentLoginModule() throws InvalidSyntaxException {
        LOGGER.debug("getBackingEngineOfCurrentLoginModule");
        // A null filter asks for every registered BackingEngineFactory. The null check covers a
        // lookup that yields no collection at all.
        Collection<ServiceReference<BackingEngineFactory>> backingEngineFactoryReferences = this.bundleContext.getServiceReferences(BackingEngineFactory.class, null);
        if (backingEngineFactoryReferences == null) {
            return null;
        }

        //Get login module of current login context
        Configuration config = AccessController.doPrivileged(new PrivilegedAction<>() {
            @Override
            public Configuration run() {
                return Configuration.getConfiguration();
            }
        });
        // Configuration.getAppConfigurationEntry returns null when the name has no entries, and
        // the loop below then throws NullPointerException. getBackingEngine and
        // getBackingEngineOrThrowExceptionWhenMissing wrap that in an IdentityProviderException.
        AppConfigurationEntry[] entries = config.getAppConfigurationEntry(this.loginContextId);

        LOGGER.debug("loginContextId: " + this.loginContextId);

        for (AppConfigurationEntry entry : entries) {
            // The login module class name is read from this option key of the entry. A missing
            // option leaves null and makes substring throw. A name without a dot makes lastIndexOf
            // return -1, and substring(0, -1) then throws StringIndexOutOfBoundsException.
            String loginModuleClassName = (String) entry.getOptions().get("org.apache.karaf.jaas.module");
            LOGGER.info("loginModuleClassName = {}", loginModuleClassName);
            // Example: org.apache.karaf.jaas.modules.properties.PropertiesLoginModule gives
            // org.apache.karaf.jaas.modules.properties. Only a factory whose class lives in
            // exactly that package matches; a subpackage or parent package does not.
            String loginModulePackageName = loginModuleClassName.substring(0, loginModuleClassName.lastIndexOf('.'));
            LOGGER.info("loginModulePackageName = {}", loginModulePackageName);
            Map<String, ?> loginModuleOptions = entry.getOptions();
            LOGGER.info("loginModuleOptions = {}", loginModuleOptions);
            // Entries are tried in configuration order and factories in reference order. The first
            // package match builds and returns the engine, so when several modules are stacked,
            // the first one with a matching factory decides.
            for (ServiceReference<BackingEngineFactory> backingEngineFactoryReference : backingEngineFactoryReferences) {
                try {
                    // Each getService is paired with the ungetService in finally, which also runs
                    // on continue and on return, so the service usage count stays balanced. The
                    // engine built from the factory is used after the factory has been released.
                    BackingEngineFactory backingEngineFactory = this.bundleContext.getService(backingEngineFactoryReference);
                    String backingEngineFactoryPackageName = backingEngineFactory.getClass().getPackage().getName();
                    LOGGER.info("backingEngineFactory package = {}", backingEngineFactoryPackageName);
                    if (!backingEngineFactoryPackageName.equals(loginModulePackageName)) {
                        continue;
                    }
                    LOGGER.info("backingEngineFactory = {}", backingEngineFactory);
                    // Builds a new engine from the entry's options on every lookup; nothing here
                    // caches it.
                    return backingEngineFactory.build(loginModuleOptions);
                } finally {
                    this.bundleContext.ungetService(backingEngineFactoryReference);
                }
            }
        }
        return null;
    }

    /**
     * same as {@link #getBackingEngineOfCurrentLoginModule()} but wraps lookup errors in an IdentityProviderException.
     *
     * @return the backing engine or null if it was not found
     * @throws IdentityProviderException when the backing engine could not be looked up
     */
    private BackingEngine getBackingEngine() throws IdentityProviderException {
        LOGGER.debug("getBackingEngine");
        // Any exception, checked or runtime, becomes IDENTITY_PROVIDER_CONFIG. A null result
        // passes through unchanged, so callers such as login and canUpdateUserPasswords receive
        // null when no factory matched.
        try {
            return this.getBackingEngineOfCurrentLoginModule();
        } catch (Exception ex) {
            throw new IdentityProviderException(
                    CoreErrorCode.IDENTITY_PROVIDER_CONFIG,
                    "CORE_ERROR_IDENTITY_PROVIDER_GET_BACKING_ENGINE",
                    ex
            );
        }
    }

    /**
     * same as {@link #getBackingEngineOfCurrentLoginModule()} but throws an exception when no backing engine can be found.
     *
     * @return the backing engine
     * @throws IdentityProviderException backing engine not found exception
     * @throws BackingEngineNotFoundException backing engine not found exception
     */
    private BackingEngine getBackingEngineOrThrowExceptionWhenMissing() throws IdentityProviderException, BackingEngineNotFoundException {
        LOGGER.debug("getBackingEngineOrThrowExceptionWhenMissing");
        try {
            BackingEngine result = this.getBackingEngineOfCurrentLoginModule();
            // Unlike getBackingEngine, a null result is turned into an error here. The management
            // methods can therefore use the engine without a null check.
            if (result == null) {
                throw new BackingEngineNotFoundException(
                        CoreErrorCode.IDENTITY_PROVIDER_CONFIG,
                        "CORE_ERROR_IDENTITY_PROVIDER_BACKING_ENGINE_MISSING"
                );
            }
            return result;
        } catch (Exception ex) {
            // Exceptions from the lookup leave as IdentityProviderException with
            // IDENTITY_PROVIDER_CONFIG, and the original is kept as cause.
            throw new IdentityProviderException(
                    CoreErrorCode.IDENTITY_PROVIDER_CONFIG,
                    "CORE_ERROR_IDENTITY_PROVIDER_GET_BACKING_ENGINE",
                    ex
            );
        }
    }

    /**
     * IdentityManager interface
     */

    @Override
    public User getUser(UserSession requestingUserSession, HttpServletRequest request, String userId) throws IdentityManagerException {
        LOGGER.info("getUser");
        // The management methods below share this shape. They find the engine and delegate the
        // whole call when the engine itself implements IdentityManager; otherwise they map the
        // call onto plain BackingEngine operations. An unsupported operation from either path
        // becomes IdentityManagerUnsupportedOperationException, and anything else, including a
        // missing engine, becomes IdentityManagerException with IM_EXCEPTION.
        try {
            BackingEngine backingEngine = this.getBackingEngineOrThrowExceptionWhenMissing();

            if (backingEngine instanceof IdentityManager identityManager) {
                return identityManager.getUser(requestingUserSession, request, userId);
            } else {
                return BackingEngineDataConverter.getUser(backingEngine, userId);
            }
        } catch (UnsupportedOperationException | IdentityManagerUnsupportedOperationException ex) {
            // getUser has no fallback-handler branch, so an unsupported lookup ends as an
            // unsupported-operation exception.
            throw new IdentityManagerUnsupportedOperationException(
                    "CORE_ERROR_IDENTITY_PROVIDER_GET_USER_UNSUPPORTED",
                    ex
            );
        } catch (Exception ex) {
            // Also catches a non-unsupported IdentityManagerException thrown by a delegating
            // engine and rewraps it. The caller then sees IM_EXCEPTION with the engine's error as
            // cause.
            throw new IdentityManagerException(
                    CoreErrorCode.IM_EXCEPTION,
                    "CORE_ERROR_IDENTITY_PROVIDER_GET_USER",
                    ex
            );
        }
    }

    @Override
    public List<User> getUsers(UserSession requestingUserSession, HttpServletRequest request) throws IdentityManagerException {
        LOGGER.info("getUsers");
        try {
            // Reads take no lock. A listing can run while a write holds BACKING_ENGINE_LOCK, and
            // may see the store from before or after that write.
            BackingEngine backingEngine = this.getBackingEngineOrThrowExceptionWhenMissing();

            if (backingEngine instanceof IdentityManager identityManager) {
                return identityManager.getUsers(requestingUserSession, request);
            } else {
                return BackingEngineDataConverter.getUsers(backingEngine);
            }
        } catch (UnsupportedOperationException | IdentityManagerUnsupportedOperationException ex) {
            throw new IdentityManagerUnsupportedOperationException(
                    "CORE_ERROR_IDENTITY_PROVIDER_GET_USERS_UNSUPPORTED",
                    ex
            );
        } catch (Exception ex) {
            throw new IdentityManagerException(
                    CoreErrorCode.IM_EXCEPTION,
                    "CORE_ERROR_IDENTITY_PROVIDER_GET_USERS",
                    ex
            );
        }
    }

    @Override
    public Set<Organisation> getOrganisations(UserSession requestingUserSession, HttpServletRequest request) throws IdentityManagerException {
        LOGGER.info("getOrganisations");
        try {
            BackingEngine backingEngine = this.getBackingEngineOrThrowExceptionWhenMissing();

            if (backingEngine instanceof IdentityManager identityManager) {
                return identityManager.getOrganisations(requestingUserSession, request);
            } else {
                return BackingEngineDataConverter.getOrganisations(backingEngine);
            }
        } catch (UnsupportedOperationException | IdentityManagerUnsupportedOperationException ex) {
            // Only the unsupported case consults the fallback handler. A missing backing engine
            // arrives as IdentityProviderException and falls to the generic catch, so the fallback
            // is not used then.
            if (unsupportedIdentityProviderOperationsFallbackHandler != null) {
                // An exception thrown inside this catch block is not seen by the later catch
                // clauses of the same try. Errors from the fallback handler therefore reach the
                // caller unwrapped, and the same holds for the other read methods with a fallback.
                return unsupportedIdentityProviderOperationsFallbackHandler.getOrganisations();
            } else {
                throw new IdentityManagerUnsupportedOperationException(
                        "CORE_ERROR_IDENTITY_PROVIDER_GET_ORGANISATIONS_UNSUPPORTED",
                        ex
                );
            }
        } catch (Exception ex) {
            throw new IdentityManagerException(
                    CoreErrorCode.IM_EXCEPTION,
                    "CORE_ERROR_IDENTITY_PROVIDER_GET_ORGANISATIONS",
                    ex
            );
        }
    }

    @Override
    public Set<Role> getRoles(UserSession requestingUserSession, HttpServletRequest request) throws IdentityManagerException {
        LOGGER.info("getRoles");
        try {
            BackingEngine backingEngine = this.getBackingEngineOrThrowExceptionWhenMissing();

            if (backingEngine instanceof IdentityManager identityManager) {
                return identityManager.getRoles(requestingUserSession, request);
            } else {
                // Plain engines are read through BackingEngineDataConverter. The fallback takes
                // over only when that path or the delegate reports the operation as unsupported.
                return BackingEngineDataConverter.getRoles(backingEngine);
            }
        } catch (UnsupportedOperationException | IdentityManagerUnsupportedOperationException ex) {
            if (unsupportedIdentityProviderOperationsFallbackHandler != null) {
                return unsupportedIdentityProviderOperationsFallbackHandler.getRoles();
            } else {
                throw new IdentityManagerUnsupportedOperationException(
                        "CORE_ERROR_IDENTITY_PROVIDER_GET_ROLES_UNSUPPORTED",
                        ex
                );
            }
        } catch (Exception ex) {
            throw new IdentityManagerException(
                    CoreErrorCode.IM_EXCEPTION,
                    "CORE_ERROR_IDENTITY_PROVIDER_GET_ROLES",
                    ex
            );
        }
    }

    @Override
    public Set<Right> getRights(UserSession requestingUserSession, HttpServletRequest request) throws IdentityManagerException {
        LOGGER.info("getRights");
        try {
            BackingEngine backingEngine = this.getBackingEngineOrThrowExceptionWhenMissing();
            if (backingEngine instanceof IdentityManager identityManager) {
                return identityManager.getRights(requestingUserSession, request);
            } else {
                // This throw is caught by the clause just below, which turns it into a fallback
                // call or an unsupported-operation error. For plain engines, rights can therefore
                // come only from the fallback handler.
                throw new UnsupportedOperationException("Get rights is not supported by this identity provider.");
            }
        } catch (UnsupportedOperationException | IdentityManagerUnsupportedOperationException ex) {
            if (unsupportedIdentityProviderOperationsFallbackHandler != null) {
                return unsupportedIdentityProviderOperationsFallbackHandler.getRights();
            } else {
                throw new IdentityManagerUnsupportedOperationException(
                        "CORE_ERROR_IDENTITY_PROVIDER_GET_RIGHTS_UNSUPPORTED",
                        ex
                );
            }
        } catch (Exception ex) {
            throw new IdentityManagerException(
                    CoreErrorCode.IM_EXCEPTION,
                    "CORE_ERROR_IDENTITY_PROVIDER_GET_RIGHTS",
                    ex
            );
        }
    }

    @Override
    public Set<Organisation> getUserOrganisations(UserSession requestingUserSession, HttpServletRequest request, String userId) throws IdentityManagerException {
        LOGGER.info("getUserOrganisations requestingUserSession={}, request={}, userId={}", requestingUserSession, request, userId);
        try {
            BackingEngine backingEngine = this.getBackingEngineOrThrowExceptionWhenMissing();
            if (backingEngine instanceof IdentityManager identityManager) {
                return identityManager.getUserOrganisations(requestingUserSession, request, userId);
            } else {
                return BackingEngineDataConverter.getUserOrganisations(backingEngine, userId, true);
            }
        } catch (UnsupportedOperationException | IdentityManagerUnsupportedOperationException ex) {
            if (unsupportedIdentityProviderOperationsFallbackHandler != null) {
                // Falls back by userId alone; the requesting session and the request are not
                // passed to the handler.
                return unsupportedIdentityProviderOperationsFallbackHandler.getUserOrganisations(userId);
            } else {
                throw new IdentityManagerUnsupportedOperationException(
                        "CORE_ERROR_IDENTITY_PROVIDER_GET_USER_ORGANISATIONS_UNSUPPORTED",
                        ex
                );
            }
        } catch (Exception ex) {
            throw new IdentityManagerException(
                    CoreErrorCode.IM_EXCEPTION,
                    "CORE_ERROR_IDENTITY_PROVIDER_GET_USER_ORGANISATIONS",
                    ex
            );
        }
    }

    @Override
    public List<User> getOrganisationUsers(UserSession requestingUserSession, HttpServletRequest request, String orgName) throws IdentityManagerException {
        LOGGER.info("getOrganisationUsers requestingUserSession={}, request={}, orgName={}", requestingUserSession, request, orgName);
        try {
            BackingEngine backingEngine = this.getBackingEngineOrThrowExceptionWhenMissing();
            if (backingEngine instanceof IdentityManager identityManager) {
                return identityManager.getOrganisationUsers(requestingUserSession, request, orgName);
            } else {
                // Stream.toList yields an unmodifiable list, so callers cannot add to the result.
                return BackingEngineDataConverter.getUsersOfOrganisation(backingEngine, orgName)
                        .stream()
                        .toList();
            }
        } catch (UnsupportedOperationException | IdentityManagerUnsupportedOperationException ex) {
            // No fallback-handler branch for this query, so unsupported means an error.
            throw new IdentityManagerUnsupportedOperationException(
                    "CORE_ERROR_IDENTITY_PROVIDER_GET_ORGANISATION_USERS_UNSUPPORTED",
                    ex
            );
        } catch (Exception ex) {
            throw new IdentityManagerException(
                    CoreErrorCode.IM_EXCEPTION,
                    "CORE_ERROR_IDENTITY_PROVIDER_GET_ORGANISATION_USERS",
                    ex
            );
        }
    }

    @Override
    public List<User> getRoleUsers(UserSession requestingUserSession, HttpServletRequest request, String roleName) throws IdentityManagerException {
        LOGGER.info("getRoleUsers requestingUserSession={}, request={}, roleName={}", requestingUserSession, request, roleName);
        try {
            BackingEngine backingEngine = this.getBackingEngineOrThrowExceptionWhenMissing();
            if (backingEngine instanceof IdentityManager identityManager) {
                return identityManager.getRoleUsers(requestingUserSession, request, roleName);
            } else {
                // Same conversion as getOrganisationUsers, keyed by role name; the result is
                // unmodifiable as well.
                return BackingEngineDataConverter.getUsersOfRole(backingEngine, roleName)
                        .stream()
                        .toList();
            }
        } catch (UnsupportedOperationException | IdentityManagerUnsupportedOperationException ex) {
            throw new IdentityManagerUnsupportedOperationException(
                    "CORE_ERROR_IDENTITY_PROVIDER_GET_ROLE_USERS_UNSUPPORTED",
                    ex
            );
        } catch (Exception ex) {
            throw new IdentityManagerException(
                    CoreErrorCode.IM_EXCEPTION,
                    "CORE_ERROR_IDENTITY_PROVIDER_GET_ROLE_USERS",
                    ex
            );
        }
    }

    @Override
    public Set<Role> getOrganisationRoles(UserSession requestingUserSession, HttpServletRequest request, String orgName) throws IdentityManagerException {
        LOGGER.info("getOrganisationRoles requestingUserSession={}, request={}, orgName={}", requestingUserSession, request, orgName);
        try {
            BackingEngine backingEngine = this.getBackingEngineOrThrowExceptionWhenMissing();
            if (backingEngine instanceof IdentityManager identityManager) {
                return identityManager.getOrganisationRoles(requestingUserSession, request, orgName);
            } else {
                return BackingEngineDataConverter.getRolesOfOrganisation(backingEngine, orgName, true);
            }
        } catch (UnsupportedOperationException | IdentityManagerUnsupportedOperationException ex) {
            throw new IdentityManagerUnsupportedOperationException(
                    "CORE_ERROR_IDENTITY_PROVIDER_GET_ORGANISATION_ROLES_UNSUPPORTED",
                    ex
            );
        } catch (Exception ex) {
            // The organisation name is attached as a message parameter, which the error of
            // getOrganisationUsers does not carry.
            throw new IdentityManagerException(
                    CoreErrorCode.IM_EXCEPTION,
                    "CORE_ERROR_IDENTITY_PROVIDER_GET_ORGANISATION_ROLES",
                    MapUtil.mapOf("organisation", orgName),
                    ex
            );
        }
    }

    @Override
    public Set<Role> getUserRoles(UserSession requestingUserSession, HttpServletRequest request, String userId) throws IdentityManagerException {
        LOGGER.info("getUserRoles requestingUserSession={}, request={}, userId={}", requestingUserSession, request, userId);
        try {
            BackingEngine backingEngine = this.getBackingEngineOrThrowExceptionWhenMissing();
            if (backingEngine instanceof IdentityManager identityManager) {
                return identityManager.getUserRoles(requestingUserSession, request, userId);
            } else {
                return BackingEngineDataConverter.getUserRoles(backingEngine, userId, true);
            }
        } catch (UnsupportedOperationException | IdentityManagerUnsupportedOperationException ex) {
            if (unsupportedIdentityProviderOperationsFallbackHandler != null) {
                // Falls back with userId alone. As in getOrganisations, an error from the handler
                // leaves unwrapped.
                return unsupportedIdentityProviderOperationsFallbackHandler.getUserRoles(userId);
            } else {
                throw new IdentityManagerUnsupportedOperationException(
                        "CORE_ERROR_IDENTITY_PROVIDER_GET_USER_ROLES_UNSUPPORTED",
                        ex
                );
            }
        } catch (Exception ex) {
            throw new IdentityManagerException(
                    CoreErrorCode.IM_EXCEPTION,
                    "CORE_ERROR_IDENTITY_PROVIDER_GET_USER_ROLES",
                    MapUtil.mapOf("user", userId),
                    ex
            );
        }
    }

    @Override
    public Set<Right> getUserRights(UserSession requestingUserSession, HttpServletRequest request, String userId) throws IdentityManagerException {
        LOGGER.info("getUserRights requestingUserSession={}, request={}, userId={}", requestingUserSession, request, userId);
        try {
            BackingEngine backingEngine = this.getBackingEngineOrThrowExceptionWhenMissing();
            if (backingEngine instanceof IdentityManager identityManager) {
                return identityManager.getUserRights(requestingUserSession, request, userId);
            } else {
                // As in getRights, plain engines report user rights as unsupported so that the
                // fallback handler can answer.
                throw new UnsupportedOperationException("Get user rights is not supported by this identity provider.");
            }
        } catch (UnsupportedOperationException | IdentityManagerUnsupportedOperationException ex) {
            if (unsupportedIdentityProviderOperationsFallbackHandler != null) {
                return unsupportedIdentityProviderOperationsFallbackHandler.getUserRights(userId);
            } else {
                throw new IdentityManagerUnsupportedOperationException(
                        "CORE_ERROR_IDENTITY_PROVIDER_GET_USER_RIGHTS_UNSUPPORTED",
                        ex
                );
            }
        } catch (Exception ex) {
            throw new IdentityManagerException(
                    CoreErrorCode.IM_EXCEPTION,
                    "CORE_ERROR_IDENTITY_PROVIDER_GET_USER_RIGHTS",
                    MapUtil.mapOf("user", userId),
                    ex
            );
        }
    }


    @Override
    public List<User> getRightUsers(UserSession requestingUserSession, HttpServletRequest request, String rightName) throws IdentityManagerException {
        LOGGER.info("getRightUsers requestingUserSession={}, request={}, rightName={}", requestingUserSession, request, rightName);
        try {
            BackingEngine backingEngine = this.getBackingEngineOrThrowExceptionWhenMissing();
            if (backingEngine instanceof IdentityManager identityManager) {
                return identityManager.getRightUsers(requestingUserSession, request, rightName);
            } else {
                throw new UnsupportedOperationException("Get right users is not supported by this identity provider.");
            }
        } catch (UnsupportedOperationException | IdentityManagerUnsupportedOperationException ex) {
            if (unsupportedIdentityProviderOperationsFallbackHandler != null) {
                // The fallback only supplies user ids. Each id is resolved through getUser, which
                // looks up and builds the backing engine again for every id.
                List<User> users = new ArrayList<>();
                for (String userId : unsupportedIdentityProviderOperationsFallbackHandler.getRightUserIds(rightName)) {
                    try {
                        users.add(this.getUser(requestingUserSession, request, userId));
                    } catch (IdentityManagerException e) {
                        LOGGER.warn("Could not resolve user with id {} for right {}", userId, rightName, e);
                    }
                }
                return users;
            } else {
                throw new IdentityManagerUnsupportedOperationException(
                        "CORE_ERROR_IDENTITY_PROVIDER_GET_RIGHT_USERS_UNSUPPORTED",
                        ex
                );
            }
        } catch (Exception ex) {
            throw new IdentityManagerException(
                    CoreErrorCode.IM_EXCEPTION,
                    "CORE_ERROR_IDENTITY_PROVIDER_GET_RIGHT_USERS",
                    MapUtil.mapOf("right", rightName),
                    ex
            );
        }
    }

    @Override
    public Set<Role> getRoleMappedRoles(UserSession requestingUserSession, HttpServletRequest request, String roleName) throws IdentityManagerException {
        LOGGER.info("getRoleMappedRoles requestingUserSession={}, request={}, roleName={}", requestingUserSession, request, roleName);
        try {
            BackingEngine backingEngine = this.getBackingEngineOrThrowExceptionWhenMissing();
            if (backingEngine instanceof IdentityManager identityManager) {
                return identityManager.getRoleMappedRoles(requestingUserSession, request, roleName);
            } else {
                // Role-to-role mapping is available only through a delegating engine; no fallback
                // is tried.
                throw new UnsupportedOperationException("Get role mapped roles is not supported by this identity provider.");
            }
        } catch (UnsupportedOperationException | IdentityManagerUnsupportedOperationException ex) {
            throw new IdentityManagerUnsupportedOperationException(
                    "CORE_ERROR_IDENTITY_PROVIDER_GET_ROLE_MAPPED_ROLES_UNSUPPORTED",
                    ex
            );
        } catch (Exception ex) {
            throw new IdentityManagerException(
                    CoreErrorCode.IM_EXCEPTION,
                    "CORE_ERROR_IDENTITY_PROVIDER_GET_ROLE_MAPPED_ROLES",
                    MapUtil.mapOf("role", roleName),
                    ex
            );
        }
    }

    @Override
    public void addUser(UserSession requestingUserSession, HttpServletRequest request, String userId, String userPassword) throws IdentityManagerException {
        LOGGER.info("addUser requestingUserSession={}, request={}, userId={}, userPassword=...", requestingUserSession, request, userId);
        // Write methods hold BACKING_ENGINE_LOCK from the engine lookup to the end of the write,
        // so two writes through this class do not overlap. The lookup builds a new engine each
        // time, so the lock is what orders writes to the underlying store.
        synchronized (BACKING_ENGINE_LOCK) {
            try {
                BackingEngine backingEngine = this.getBackingEngineOrThrowExceptionWhenMissing();
                if (backingEngine instanceof IdentityManager identityManager) {
                    identityManager.addUser(requestingUserSession, request, userId, userPassword);
                } else {
                    // A plain engine receives only the id and the password.
                    backingEngine.addUser(userId, userPassword);
                }
            } catch (UnsupportedOperationException | IdentityManagerUnsupportedOperationException ex) {
                throw new IdentityManagerUnsupportedOperationException(
                        "CORE_ERROR_IDENTITY_PROVIDER_ADD_USER_UNSUPPORTED",
                        ex
                );
            } catch (Exception ex) {
                throw new IdentityManagerException(
                        CoreErrorCode.IM_EXCEPTION,
                        "CORE_ERROR_IDENTITY_PROVIDER_ADD_USER",
                        ex
                );
            }
        }
    }

    @Override
    public void addUser(UserSession requestingUserSession, HttpServletRequest request, User user, String userPassword) throws IdentityManagerException {
        LOGGER.info("addUser requestingUserSession={}, request={}, user={}, userPassword=...", requestingUserSession, request, user);
        synchronized (BACKING_ENGINE_LOCK) {
            try {
                BackingEngine backingEngine = this.getBackingEngineOrThrowExceptionWhenMissing();
                if (backingEngine instanceof IdentityManager identityManager) {
                    identityManager.addUser(requestingUserSession, request, user, userPassword);
                } else {
                    // Only the id of the User reaches a plain engine; its other fields are passed
                    // on only when the engine delegates.
                    backingEngine.addUser(user.getId(), userPassword);
                }
            } catch (UnsupportedOperationException | IdentityManagerUnsupportedOperationException ex) {
                throw new IdentityManagerUnsupportedOperationException(
                        "CORE_ERROR_IDENTITY_PROVIDER_ADD_USER_UNSUPPORTED",
                        ex
                );
            } catch (Exception ex) {
                throw new IdentityManagerException(
                        CoreErrorCode.IM_EXCEPTION,
                        "CORE_ERROR_IDENTITY_PROVIDER_ADD_USER",
                        ex
                );
            }
        }
    }

    @Override
    public void addOrganisation(UserSession requestingUserSession, HttpServletRequest request, String userId, String orgName) throws IdentityManagerException {
        LOGGER.info("addOrganisation requestingUserSession={}, request={}, userId={}, orgName={}", requestingUserSession, request, userId, orgName);
        synchronized (BACKING_ENGINE_LOCK) {
            try {
                BackingEngine backingEngine = this.getBackingEngineOrThrowExceptionWhenMissing();
                if (backingEngine instanceof IdentityManager identityManager) {
                    identityManager.addOrganisation(requestingUserSession, request, userId, orgName);
                } else {
                    // Organisation membership maps to a group of the backing engine: the user is
                    // added to the group named orgName.
                    backingEngine.addGroup(userId, orgName);
                }
            } catch (UnsupportedOperationException | IdentityManagerUnsupportedOperationException ex) {
                // Unlike the read methods, write methods catch errors from the fallback handler
                // here and wrap them as IM_EXCEPTION.
                if (unsupportedIdentityProviderOperationsFallbackHandler != null) {
                    try {
                        unsupportedIdentityProviderOperationsFallbackHandler.addOrganisation(userId, orgName);
                    } catch (Exception e) {
                        throw new IdentityManagerException(
                                CoreErrorCode.IM_EXCEPTION,
                                "CORE_ERROR_IDENTITY_PROVIDER_ADD_USER_TO_ORGANISATION",
                                e
                        );
                    }
                } else {
                    throw new IdentityManagerUnsupportedOperationException(
                            "CORE_ERROR_IDENTITY_PROVIDER_ADD_USER_TO_ORGANISATION_UNSUPPORTED",
                            ex
                    );
                }
            } catch (Exception ex) {
                throw new IdentityManagerException(
                        CoreErrorCode.IM_EXCEPTION,
                        "CORE_ERROR_IDENTITY_PROVIDER_ADD_USER_TO_ORGANISATION",
                        ex
                );
            }
        }
    }

    @Override
    public void addNewOrganisation(UserSession requestingUserSession, HttpServletRequest request, String orgName, String parentOrgName) throws IdentityManagerException {
        LOGGER.info("addNewOrganisation requestingUserSession={}, request={}, orgName={}, parentOrgName={}", requestingUserSession, request, orgName, parentOrgName);
        synchronized (BACKING_ENGINE_LOCK) {
            try {
                BackingEngine backingEngine = this.getBackingEngineOrThrowExceptionWhenMissing();
                if (backingEngine instanceof IdentityManager identityManager) {
                    // parentOrgName is passed on only to a delegating engine; the converter path
                    // receives orgName alone.
                    identityManager.addNewOrganisation(requestingUserSession, request, orgName, parentOrgName);
                } else {
                    BackingEngineDataConverter.addOrganisation(backingEngine, orgName);
                }
            } catch (UnsupportedOperationException | IdentityManagerUnsupportedOperationException ex) {
                throw new IdentityManagerUnsupportedOperationException(
                        "CORE_ERROR_IDENTITY_PROVIDER_ADD_ORGANISATION_UNSUPPORTED",
                        ex
                );
            } catch (Exception ex) {
                throw new IdentityManagerException(
                        CoreErrorCode.IM_EXCEPTION,
                        "CORE_ERROR_IDENTITY_PROVIDER_ADD_ORGANISATION",
                        ex
                );
            }
        }
    }

    @Override
    public void addRight(UserSession requestingUserSession, HttpServletRequest request, String userId, String rightName) throws IdentityManagerException {
        LOGGER.info("addRight requestingUserSession={}, request={}, userId={}, rightName={}", requestingUserSession, request, userId, rightName);
        synchronized (BACKING_ENGINE_LOCK) {
            try {
                BackingEngine backingEngine = this.getBackingEngineOrThrowExceptionWhenMissing();
                if (backingEngine instanceof IdentityManager identityManager) {
                    identityManager.addRight(requestingUserSession, request, userId, rightName);
                } else {
                    // Rights exist here only in delegating engines or in the fallback handler, so
                    // this throw sends plain engines to the fallback.
                    throw new UnsupportedOperationException("Add right to user is not supported by this identity provider.");
                }
            } catch (UnsupportedOperationException | IdentityManagerUnsupportedOperationException ex) {
                if (unsupportedIdentityProviderOperationsFallbackHandler != null) {
                    try {
                        unsupportedIdentityProviderOperationsFallbackHandler.addRight(userId, rightName);
                    } catch (Exception e) {
                        throw new IdentityManagerException(
                                CoreErrorCode.IM_EXCEPTION,
                                "CORE_ERROR_IDENTITY_PROVIDER_ADD_RIGHT_TO_USER",
                                e
                        );
                    }
                } else {
                    throw new IdentityManagerUnsupportedOperationException(
                            "CORE_ERROR_IDENTITY_PROVIDER_ADD_RIGHT_TO_USER_UNSUPPORTED",
                            ex
                    );
                }
            } catch (Exception ex) {
                throw new IdentityManagerException(
                        CoreErrorCode.IM_EXCEPTION,
                        "CORE_ERROR_IDENTITY_PROVIDER_ADD_RIGHT_TO_USER",
                        ex
                );
            }
        }
    }

    @Override
    public void addRole(UserSession requestingUserSession, HttpServletRequest request, String userId, String roleName) throws IdentityManagerException {
        LOGGER.info("addRole to user requestingUserSession={}, request={}, userId={}, roleName={}", requestingUserSession, request, userId, roleName);
        synchronized (BACKING_ENGINE_LOCK) {
            try {
                BackingEngine backingEngine = this.getBackingEngineOrThrowExceptionWhenMissing();
                if (backingEngine instanceof IdentityManager identityManager) {
                    identityManager.addRole(requestingUserSession, request, userId, roleName);
                } else {
                    // Grants the role directly to the user on a plain engine. The fallback is
                    // asked only if this reports the operation as unsupported.
                    backingEngine.addRole(userId, roleName);
                }
            } catch (UnsupportedOperationException | IdentityManagerUnsupportedOperationException ex) {
                if (unsupportedIdentityProviderOperationsFallbackHandler != null) {
                    try {
                        unsupportedIdentityProviderOperationsFallbackHandler.addRole(userId, roleName);
                    } catch (Exception e) {
                        throw new IdentityManagerException(
                                CoreErrorCode.IM_EXCEPTION,
                                "CORE_ERROR_IDENTITY_PROVIDER_ADD_ROLE_TO_USER",
                                e
                        );
                    }
                } else {
                    throw new IdentityManagerUnsupportedOperationException(
                            "CORE_ERROR_IDENTITY_PROVIDER_ADD_ROLE_TO_USER_UNSUPPORTED",
                            ex
                    );
                }
            } catch (Exception ex) {
                throw new IdentityManagerException(
                        CoreErrorCode.IM_EXCEPTION,
                        "CORE_ERROR_IDENTITY_PROVIDER_ADD_ROLE_TO_USER",
                        ex
                );
            }
        }
    }

    @Override
    public void addRole(UserSession requestingUserSession, HttpServletRequest request, String roleName) throws IdentityManagerException {
        LOGGER.info("addRole requestingUserSession={}, request={}, roleName={}", requestingUserSession, request, roleName);
        synchronized (BACKING_ENGINE_LOCK) {
            try {
                BackingEngine backingEngine = this.getBackingEngineOrThrowExceptionWhenMissing();
                if (backingEngine instanceof IdentityManager identityManager) {
                    identityManager.addRole(requestingUserSession, request, roleName);
                } else {
                    // A standalone role can be created only through a delegating engine, and no
                    // fallback is tried.
                    throw new UnsupportedOperationException("Add role is not supported by this identity provider.");
                }
            } catch (UnsupportedOperationException | IdentityManagerUnsupportedOperationException ex) {
                throw new IdentityManagerUnsupportedOperationException(
                        "CORE_ERROR_IDENTITY_PROVIDER_ADD_ROLE_UNSUPPORTED",
                        ex
                );
            } catch (Exception ex) {
                throw new IdentityManagerException(
                        CoreErrorCode.IM_EXCEPTION,
                        "CORE_ERROR_IDENTITY_PROVIDER_ADD_ROLE",
                        ex
                );
            }
        }
    }

    @Override
    public void addOrganisationRole(UserSession requestingUserSession, HttpServletRequest request, String orgName, String roleName) throws IdentityManagerException {
        LOGGER.info("addOrganisationRole requestingUserSession={}, request={}, orgName={}, roleName={}", requestingUserSession, request, orgName, roleName);
        synchronized (BACKING_ENGINE_LOCK) {
            try {
                BackingEngine backingEngine = this.getBackingEngineOrThrowExceptionWhenMissing();
                if (backingEngine instanceof IdentityManager identityManager) {
                    identityManager.addOrganisationRole(requestingUserSession, request, orgName, roleName);
                } else {
                    // On a plain engine, organisation roles become roles of the group named
                    // orgName.
                    backingEngine.addGroupRole(orgName, roleName);
                }
            } catch (UnsupportedOperationException | IdentityManagerUnsupportedOperationException ex) {
                throw new IdentityManagerUnsupportedOperationException(
                        "CORE_ERROR_IDENTITY_PROVIDER_ADD_ROLE_TO_ORGANISATION_UNSUPPORTED",
                        ex
                );
            } catch (Exception ex) {
                throw new IdentityManagerException(
                        CoreErrorCode.IM_EXCEPTION,
                        "CORE_ERROR_IDENTITY_PROVIDER_ADD_ROLE_TO_ORGANISATION",
                        ex
                );
            }
        }
    }

    @Override
    public void addRoleMappedRole(UserSession requestingUserSession, HttpServletRequest request, String roleName, String mappedRoleName) throws IdentityManagerException {
        LOGGER.info("addRoleMappedRole requestingUserSession={}, request={}, roleName={}, mappedRoleName={}", requestingUserSession, request, roleName, mappedRoleName);
        synchronized (BACKING_ENGINE_LOCK) {
            try {
                BackingEngine backingEngine = this.getBackingEngineOrThrowExceptionWhenMissing();
                if (backingEngine instanceof IdentityManager identityManager) {
                    identityManager.addRoleMappedRole(requestingUserSession, request, roleName, mappedRoleName);
                } else {
                    throw new UnsupportedOperationException("Add mapped role to role is not supported by this identity provider.");
                }
            } catch (UnsupportedOperationException | IdentityManagerUnsupportedOperationException ex) {
                throw new IdentityManagerUnsupportedOperationException(
                        "CORE_ERROR_IDENTITY_PROVIDER_ADD_MAPPED_ROLE_TO_ROLE_UNSUPPORTED",
                        ex
                );
            } catch (Exception ex) {
                throw new IdentityManagerException(
                        CoreErrorCode.IM_EXCEPTION,
                        "CORE_ERROR_IDENTITY_PROVIDER_ADD_MAPPED_ROLE_TO_ROLE",
                        ex
                );
            }
        }
    }

    @Override
    public void deleteUser(UserSession requestingUserSession, HttpServletRequest request, String userId) throws IdentityManagerException {
        LOGGER.info("deleteUser requestingUserSession={}, request={}, userId={}", requestingUserSession, request, userId);
        synchronized (BACKING_ENGINE_LOCK) {
            try {
                BackingEngine backingEngine = this.getBackingEngineOrThrowExceptionWhenMissing();
                if (backingEngine instanceof IdentityManager identityManager) {
                    identityManager.deleteUser(requestingUserSession, request, userId);
                } else {
                    // A plain engine removes the user from its store. Sessions of that user in
                    // sessionMap are not touched here, so they stay valid until they expire or are
                    // logged out.
                    backingEngine.deleteUser(userId);
                }
            } catch (UnsupportedOperationException | IdentityManagerUnsupportedOperationException ex) {
                throw new IdentityManagerUnsupportedOperationException(
                        "CORE_ERROR_IDENTITY_PROVIDER_DELETE_USER_UNSUPPORTED",
                        ex
                );
            } catch (Exception ex) {
                throw new IdentityManagerException(
                        CoreErrorCode.IM_EXCEPTION,
                        "CORE_ERROR_IDENTITY_PROVIDER_DELETE_USER",
                        ex
                );
            }
        }
    }

    @Override
    public void deleteOrganisation(UserSession requestingUserSession, HttpServletRequest request, String userId, String orgName) throws IdentityManagerException {
        LOGGER.info("deleteOrganisation requestingUserSession={}, request={}, userId={}, orgName={}", requestingUserSession, request, userId, orgName);
        synchronized (BACKING_ENGINE_LOCK) {
            try {
                BackingEngine backingEngine = this.getBackingEngineOrThrowExceptionWhenMissing();
                if (backingEngine instanceof IdentityManager identityManager) {
                    identityManager.deleteOrganisation(requestingUserSession, request, userId, orgName);
                } else {
                    // Counterpart of addOrganisation: removes the user's membership in the group
                    // named orgName.
                    backingEngine.deleteGroup(userId, orgName);
                }
            } catch (UnsupportedOperationException | IdentityManagerUnsupportedOperationException ex) {
                if (unsupportedIdentityProviderOperationsFallbackHandler != null) {
                    try {
                        unsupportedIdentityProviderOperationsFallbackHandler.deleteOrganisation(userId, orgName);
                    } catch (Exception e) {
                        throw new IdentityManagerException(
                                CoreErrorCode.IM_EXCEPTION,
                                "CORE_ERROR_IDENTITY_PROVIDER_DELETE_USER_FROM_ORGANISATION",
                                e
                        );
                    }
                } else {
                    throw new IdentityManagerUnsupportedOperationException(
                            "CORE_ERROR_IDENTITY_PROVIDER_DELETE_USER_FROM_ORGANISATION_UNSUPPORTED",
                            ex
                    );
                }
            } catch (Exception ex) {
                throw new IdentityManagerException(
                        CoreErrorCode.IM_EXCEPTION,
                        "CORE_ERROR_IDENTITY_PROVIDER_DELETE_USER_FROM_ORGANISATION",
                        ex
                );
            }
        }
    }

    @Override
    public void deleteOrganisation(UserSession requestingUserSession, HttpServletRequest request, String orgName) throws IdentityManagerException {
        LOGGER.info("deleteOrganisation requestingUserSession={}, request={}, orgName={}", requestingUserSession, request, orgName);
        synchronized (BACKING_ENGINE_LOCK) {
            try {
                BackingEngine backingEngine = this.getBackingEngineOrThrowExceptionWhenMissing();
                if (backingEngine instanceof IdentityManager identityManager) {
                    identityManager.deleteOrganisation(requestingUserSession, request, orgName);
                } else {
                    // On plain engines, the organisation itself is deleted through
                    // BackingEngineDataConverter. There is no fallback branch, unlike the per-user
                    // variant above.
                    BackingEngineDataConverter.deleteOrganisation(backingEngine, orgName);
                }
            } catch (UnsupportedOperationException | IdentityManagerUnsupportedOperationException ex) {
                throw new IdentityManagerUnsupportedOperationException(
                        "CORE_ERROR_IDENTITY_PROVIDER_DELETE_ORGANISATION_UNSUPPORTED",
                        ex
                );
            } catch (Exception ex) {
                throw new IdentityManagerException(
                        CoreErrorCode.IM_EXCEPTION,
                        "CORE_ERROR_IDENTITY_PROVIDER_DELETE_ORGANISATION",
                        ex
                );
            }
        }
    }

    @Override
    public void deleteRole(UserSession requestingUserSession, HttpServletRequest request, String userId, String roleName) throws IdentityManagerException {
        LOGGER.info("deleteRole requestingUserSession={}, request={}, userId={}, roleName={}", requestingUserSession, request, userId, roleName);
        synchronized (BACKING_ENGINE_LOCK) {
            try {
                BackingEngine backingEngine = this.getBackingEngineOrThrowExceptionWhenMissing();
                if (backingEngine instanceof IdentityManager identityManager) {
                    identityManager.deleteRole(requestingUserSession, request, userId, roleName);
                } else {
                    // Counterpart of addRole for one user; the fallback is asked when the engine
                    // reports the removal as unsupported.
                    backingEngine.deleteRole(userId, roleName);
                }
            } catch (UnsupportedOperationException | IdentityManagerUnsupportedOperationException ex) {
                if (unsupportedIdentityProviderOperationsFallbackHandler != null) {
                    try {
                        unsupportedIdentityProviderOperationsFallbackHandler.deleteRole(userId, roleName);
                    } catch (Exception e) {
                        throw new IdentityManagerException(
                                CoreErrorCode.IM_EXCEPTION,
                                "CORE_ERROR_IDENTITY_PROVIDER_DELETE_ROLE_FROM_USER",
                                e
                        );
                    }
                } else {
                    throw new IdentityManagerUnsupportedOperationException(
                            "CORE_ERROR_IDENTITY_PROVIDER_DELETE_ROLE_FROM_USER_UNSUPPORTED",
                            ex
                    );
                }
            } catch (Exception ex) {
                throw new IdentityManagerException(
                        CoreErrorCode.IM_EXCEPTION,
                        "CORE_ERROR_IDENTITY_PROVIDER_DELETE_ROLE_FROM_USER",
                        ex
                );
            }
        }
    }

    @Override
    public void deleteRole(UserSession requestingUserSession, HttpServletRequest request, String roleName) throws IdentityManagerException {
        LOGGER.info("deleteRole requestingUserSession={}, request={}, roleName={}", requestingUserSession, request, roleName);
        synchronized (BACKING_ENGINE_LOCK) {
            try {
                BackingEngine backingEngine = this.getBackingEngineOrThrowExceptionWhenMissing();
                if (backingEngine instanceof IdentityManager identityManager) {
                    identityManager.deleteRole(requestingUserSession, request, roleName);
                } else {
                    throw new UnsupportedOperationException("Delete role is not supported by this identity provider.");
                }
            } catch (UnsupportedOperationException | IdentityManagerUnsupportedOperationException ex) {
                throw new IdentityManagerUnsupportedOperationException(
                        "CORE_ERROR_IDENTITY_PROVIDER_DELETE_ROLE_UNSUPPORTED",
                        ex
                );
            } catch (Exception ex) {
                throw new IdentityManagerException(
                        CoreErrorCode.IM_EXCEPTION,
                        "CORE_ERROR_IDENTITY_PROVIDER_DELETE_ROLE",
                        ex
                );
            }
        }
    }

    @Override
    public void deleteOrganisationRole(UserSession requestingUserSession, HttpServletRequest request, String orgName, String roleName) throws IdentityManagerException {
        LOGGER.info("deleteOrganisationRole requestingUserSession={}, request={}, orgName={}, roleName={}", requestingUserSession, request, orgName, roleName);
        synchronized (BACKING_ENGINE_LOCK) {
            try {
                BackingEngine backingEngine = this.getBackingEngineOrThrowExceptionWhenMissing();
                if (backingEngine instanceof IdentityManager identityManager) {
                    identityManager.deleteOrganisationRole(requestingUserSession, request, orgName, roleName);
                } else {
                    // Counterpart of addOrganisationRole: removes the role from the group named
                    // orgName.
                    backingEngine.deleteGroupRole(orgName, roleName);
                }
            } catch (UnsupportedOperationException | IdentityManagerUnsupportedOperationException ex) {
                throw new IdentityManagerUnsupportedOperationException(
                        "CORE_ERROR_IDENTITY_PROVIDER_DELETE_ROLE_FROM_ORGANISATION_UNSUPPORTED",
                        ex
                );
            } catch (Exception ex) {
                throw new IdentityManagerException(
                        CoreErrorCode.IM_EXCEPTION,
                        "CORE_ERROR_IDENTITY_PROVIDER_DELETE_ROLE_FROM_ORGANISATION",
                        ex
                );
            }
        }
    }

    @Override
    public void deleteRoleMappedRole(UserSession requestingUserSession, HttpServletRequest request, String roleName, String mappedRoleName) throws IdentityManagerException {
        LOGGER.info("deleteRoleMappedRole requestingUserSession={}, request={}, roleName={}, mappedRoleName={}", requestingUserSession, request, roleName, mappedRoleName);
        synchronized (BACKING_ENGINE_LOCK) {
            try {
                BackingEngine backingEngine = this.getBackingEngineOrThrowExceptionWhenMissing();
                if (backingEngine instanceof IdentityManager identityManager) {
                    identityManager.deleteRoleMappedRole(requestingUserSession, request, roleName, mappedRoleName);
                } else {
                    throw new UnsupportedOperationException("Delete mapped role from role is not supported by this identity provider.");
                }
            } catch (UnsupportedOperationException | IdentityManagerUnsupportedOperationException ex) {
                throw new IdentityManagerUnsupportedOperationException(
                        "CORE_ERROR_IDENTITY_PROVIDER_DELETE_MAPPED_ROLE_FROM_ROLE_UNSUPPORTED",
                        ex
                );
            } catch (Exception ex) {
                throw new IdentityManagerException(
                        CoreErrorCode.IM_EXCEPTION,
                        "CORE_ERROR_IDENTITY_PROVIDER_DELETE_MAPPED_ROLE_FROM_ROLE",
                        ex
                );
            }
        }
    }

    @Override
    public void deleteRight(UserSession requestingUserSession, HttpServletRequest request, String userId, String rightName) throws IdentityManagerException {
        LOGGER.info("deleteRight requestingUserSession={}, request={}, userId={}, rightName={}", requestingUserSession, request, userId, rightName);
        synchronized (BACKING_ENGINE_LOCK) {
            try {
                BackingEngine backingEngine = this.getBackingEngineOrThrowExceptionWhenMissing();
                if (backingEngine instanceof IdentityManager identityManager) {
                    identityManager.deleteRight(requestingUserSession, request, userId, rightName);
                } else {
                    // As in addRight, plain engines are sent to the fallback handler through this
                    // throw.
                    throw new UnsupportedOperationException("Deleting a user right is not supported by this identity provider.");
                }
            } catch (UnsupportedOperationException | IdentityManagerUnsupportedOperationException ex) {
                if (unsupportedIdentityProviderOperationsFallbackHandler != null) {
                    try {
                        unsupportedIdentityProviderOperationsFallbackHandler.deleteRight(userId, rightName);
                    } catch (Exception e) {
                        throw new IdentityManagerException(
                                CoreErrorCode.IM_EXCEPTION,
                                "CORE_ERROR_IDENTITY_PROVIDER_DELETE_RIGHT_FROM_USER",
                                e
                        );
                    }
                } else {
                    throw new IdentityManagerUnsupportedOperationException(
                            "CORE_ERROR_IDENTITY_PROVIDER_DELETE_RIGHT_FROM_USER_UNSUPPORTED",
                            ex
                    );
                }
            } catch (Exception ex) {
                throw new IdentityManagerException(
                        CoreErrorCode.IM_EXCEPTION,
                        "CORE_ERROR_IDENTITY_PROVIDER_DELETE_RIGHT_FROM_USER",
                        ex
                );
            }
        }
    }

    @Override
    public void deleteRight(UserSession requestingUserSession, HttpServletRequest request, String rightName) throws IdentityManagerException {
        LOGGER.info("deleteRight requestingUserSession={}, request={}, rightName={}", requestingUserSession, request, rightName);
        synchronized (BACKING_ENGINE_LOCK) {
            try {
                BackingEngine backingEngine = this.getBackingEngineOrThrowExceptionWhenMissing();
                if (backingEngine instanceof IdentityManager identityManager) {
                    identityManager.deleteRight(requestingUserSession, request, rightName);
                } else {
                    // Plain engines are routed to the fallback handler's deleteRight(rightName),
                    // which receives only the right name.
                    throw new UnsupportedOperationException("Deleting a right is not supported by this identity provider.");
                }
            } catch (UnsupportedOperationException | IdentityManagerUnsupportedOperationException ex) {
                if (unsupportedIdentityProviderOperationsFallbackHandler != null) {
                    try {
                        unsupportedIdentityProviderOperationsFallbackHandler.deleteRight(rightName);
                    } catch (Exception e) {
                        throw new IdentityManagerException(
                                CoreErrorCode.IM_EXCEPTION,
                                "CORE_ERROR_IDENTITY_PROVIDER_DELETE_RIGHT",
                                e
                        );
                    }
                } else {
                    throw new IdentityManagerUnsupportedOperationException(
                            "CORE_ERROR_IDENTITY_PROVIDER_DELETE_RIGHT_UNSUPPORTED",
                            ex
                    );
                }
            } catch (Exception ex) {
                throw new IdentityManagerException(
                        CoreErrorCode.IM_EXCEPTION,
                        "CORE_ERROR_IDENTITY_PROVIDER_DELETE_RIGHT",
                        ex
                );
            }
        }
    }

    @Override
    public void updateUser(UserSession requestingUserSession, HttpServletRequest request, User user) throws IdentityManagerException {
        LOGGER.info("updateUser requestingUserSession={}, request={}, user={}", requestingUserSession, request, user);
        synchronized (BACKING_ENGINE_LOCK) {
            try {
                BackingEngine backingEngine = this.getBackingEngineOrThrowExceptionWhenMissing();
                if (backingEngine instanceof IdentityManager identityManager) {
                    identityManager.updateUser(requestingUserSession, request, user);
                } else {
                    // Plain engines cannot update user data here, and there is no fallback.
                    throw new UnsupportedOperationException("Updating a user is not supported by this identity provider.");
                }
            } catch (UnsupportedOperationException | IdentityManagerUnsupportedOperationException ex) {
                throw new IdentityManagerUnsupportedOperationException(
                        "CORE_ERROR_IDENTITY_PROVIDER_UPDATE_USER_UNSUPPORTED",
                        ex
                );
            } catch (Exception ex) {
                throw new IdentityManagerException(
                        CoreErrorCode.IM_EXCEPTION,
                        "CORE_ERROR_IDENTITY_PROVIDER_UPDATE_USER",
                        ex
                );
            }
        }
    }

    @Override
    public void updateUserPassword(UserSession requestingUserSession, HttpServletRequest request, String userId, String userPassword) throws IdentityManagerException {
        LOGGER.info("updateUserPassword requestingUserSession={}, request={}, userId={}, userPassword=...", requestingUserSession, request, userId);
        // Administrative variant: it sets the password without checking an old one. Unlike the
        // self-service variant, it does not try the reflective checkPassword and updatePassword
        // path, so such engines are reported as unsupported.
        synchronized (BACKING_ENGINE_LOCK) {
            try {
                BackingEngine backingEngine = this.getBackingEngineOrThrowExceptionWhenMissing();
                if (backingEngine instanceof IdentityManager identityManager) {
                    identityManager.updateUserPassword(requestingUserSession, request, userId, userPassword);
                } else if (backingEngine instanceof PropertiesBackingEngine propertiesBackingEngine) {
                    this.updateUserPassword(propertiesBackingEngine, userId, userPassword);
                } else {
                    throw new UnsupportedOperationException("Updating a user password is not supported by this identity provider.");
                }
            } catch (UnsupportedOperationException | IdentityManagerUnsupportedOperationException ex) {
                throw new IdentityManagerUnsupportedOperationException(
                        "CORE_ERROR_IDENTITY_PROVIDER_UPDATE_USER_PASSWORD_UNSUPPORTED",
                        ex
                );
            } catch (Exception ex) {
                throw new IdentityManagerException(
                        CoreErrorCode.IM_EXCEPTION,
                        "CORE_ERROR_IDENTITY_PROVIDER_UPDATE_USER_PASSWORD",
                        ex
                );
            }
        }
    }

    /**
     * Takes no lock itself. Every caller shown here already holds BACKING_ENGINE_LOCK when it
     * calls in.
     */
    private void updateUserPassword(PropertiesBackingEngine propertiesBackingEngine, String userName, String password) {
        LOGGER.info("updateUserPassword propertiesBackingEngine=..., userName={}, password=...", userName);
        // function addUser is also responsible for password updates
        propertiesBackingEngine.addUser(userName, password);
    }

    /**
     * Reads without the lock. On a properties engine the plain-text shortcut is off, so the stored
     * value is checked through EncryptionSupport alone.
     */
    @Override
    public boolean checkUserPassword(UserSession requestingUserSession, HttpServletRequest request, String userId, String userPassword) throws IdentityManagerException {
        LOGGER.info("checkUserPassword requestingUserSession={}, request={}, userId={}, userPassword=...", requestingUserSession, request, userId);
        try {
            BackingEngine backingEngine = this.getBackingEngineOrThrowExceptionWhenMissing();
            if (backingEngine instanceof IdentityManager identityManager) {
                return identityManager.checkUserPassword(requestingUserSession, request, userId, userPassword);
            } else if (backingEngine instanceof PropertiesBackingEngine propertiesBackingEngine) {
                return this.checkUserPassword(propertiesBackingEngine, userId, userPassword, false);
            } else {
                throw new UnsupportedOperationException("Checking the user password is not supported by this identity provider.");
            }
        } catch (UnsupportedOperationException | IdentityManagerUnsupportedOperationException ex) {
            throw new IdentityManagerUnsupportedOperationException(
                    "CORE_ERROR_IDENTITY_PROVIDER_CHECK_USER_PASSWORD_UNSUPPORTED",
                    ex
            );
        } catch (Exception ex) {
            throw new IdentityManagerException(
                    CoreErrorCode.IM_EXCEPTION,
                    "CORE_ERROR_IDENTITY_PROVIDER_CHECK_USER_PASSWORD",
                    ex
            );
        }
    }

    /**
     * Reads two private fields of PropertiesBackingEngine by reflection, the EncryptionSupport and
     * the users map. It depends on those field names and throws NoSuchFieldException if they
     * differ. Returns false for a user that is not in the map.
     */
    private boolean checkUserPassword(PropertiesBackingEngine propertiesBackingEngine, String userName, String passwordToCheck, boolean additionalPlainTextCheck) throws NoSuchFieldException, IllegalAccessException {
        LOGGER.info("checkUserPassword propertiesBackingEngine=..., userName={}, passwordToCheck=..., additionalPlainTextCheck={}", userName, additionalPlainTextCheck);
        Field privateEncryptionSupportField = PropertiesBackingEngine.class.getDeclaredField("encryptionSupport");
        privateEncryptionSupportField.setAccessible(true);
        EncryptionSupport encryptionSupport = (EncryptionSupport) privateEncryptionSupportField.get(propertiesBackingEngine);
        Field privatePropertiesField = PropertiesBackingEngine.class.getDeclaredField("users");
        privatePropertiesField.setAccessible(true);
        // The stored value is a comma-separated list whose first element is the password. For a
        // stored value like secret,admin,users, the password compared is secret.
        String userInfos = ((Map<String, String>) privatePropertiesField.get(propertiesBackingEngine)).get(userName);

        if (userInfos != null) {
            String[] infos = userInfos.split(",");
            String encCurrentPassword = infos[0];

            // With additionalPlainTextCheck set, a stored value equal to the candidate counts as a
            // match before EncryptionSupport is asked. A default password that is still stored
            // unencrypted is therefore recognised as well.
            if (additionalPlainTextCheck && encCurrentPassword != null && encCurrentPassword.equals(passwordToCheck)) {
                return true;
            } else {
                return encryptionSupport.checkPassword(passwordToCheck, encCurrentPassword);
            }
        } else {
            return false;
        }
    }

    /**
     * Gives each listed account that still has the default password a newly generated password.
     * Only a properties engine is handled; for other engines the method does nothing. Lookup and
     * reflection failures are logged, not thrown, while a null list fails with
     * NullPointerException.
     */
    public void replaceDefaultPasswordsOfShippedUsers(String defaultPassword, List<String> shippedUsers) {
        LOGGER.info("replaceDefaultPasswordsOfShippedUsers defaultPassword=..., shippedUsers={}", shippedUsers);
        synchronized (BACKING_ENGINE_LOCK) {
            try {
                BackingEngine backingEngine = this.getBackingEngineOrThrowExceptionWhenMissing();
                if (backingEngine instanceof PropertiesBackingEngine propertiesBackingEngine) {
                    for (String shippedUser : shippedUsers) {
                        // Users missing from the store return false and are left as they are.
                        if (checkUserPassword(propertiesBackingEngine, shippedUser, defaultPassword, true)) {
                            // The generated value is neither returned nor logged here. Afterwards
                            // the account can be used only once a new password is set through one
                            // of the update methods.
                            this.updateUserPassword(
                                    propertiesBackingEngine,
                                    shippedUser,
                                    UUIDGenerator.randomUUID()
                            );
                        }
                    }
                }
            } catch (IdentityProviderException | BackingEngineNotFoundException ex) {
                // The engine lookup failed, so no password was replaced. The exception itself is
                // not logged.
                LOGGER.info("Failed to get the backing engine of the JAAS provider.");
            } catch (NoSuchFieldException | IllegalAccessException ex) {
                // The reflective access in checkUserPassword failed. The exception leaves the
                // loop, so none of the remaining shipped users is processed.
                LOGGER.warn("Hey BPC devs, it seems that a Karaf implementation has been changed and your code must be updated.", ex);
            }
        }
    }
}
