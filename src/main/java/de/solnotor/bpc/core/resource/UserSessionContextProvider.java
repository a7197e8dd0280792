/*
 * Resolves the session of an HTTP request once and caches it as a request attribute, so resource
 * injection and BpcUserSessionFilter share one lookup. createContext serves CXF context injection
 * and turns any failure into null. getUserSession, which the filter calls, lets failures propagate
 * to the caller.
 */
package de.solnotor.bpc.core.resource;

import de.solnotor.bpc.api.BpcServicesTracker;
import de.solnotor.bpc.api.ModuleManager;
import de.solnotor.bpc.api.auth.UserSession;
import de.solnotor.bpc.api.auth.idp.IdentityProvider;
import de.solnotor.bpc.core.CoreModule;
import de.solnotor.bpc.core.auth.idp.HttpUserSessionRequest;

import javax.servlet.http.HttpServletRequest;

import org.apache.cxf.jaxrs.ext.ContextProvider;
import org.apache.cxf.message.Message;
import org.apache.cxf.transport.http.AbstractHTTPDestination;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.osgi.framework.BundleContext;

/**
 * Hands the REST resources the session of the request ({@code @Context UserSession}), as the
 * current identity provider finds it from the session cookie or logs in with the request's
 * {@code username}, {@code password} and {@code tenantname}; null without one.
 */
public class UserSessionContextProvider implements ContextProvider<UserSession> {

    private static final Logger LOGGER = LogManager.getLogger(UserSessionContextProvider.class);

    /**
     * Attribute key shared with BpcUserSessionFilter, which reads the cached session under the
     * same name.
     */
    static final String USER_SESSION_ATTRIBUTE = UserSession.class.getName();

    private final BpcServicesTracker<ModuleManager> moduleManagerTracker;

    public UserSessionContextProvider(BundleContext bundleContext) {
        this.moduleManagerTracker = new BpcServicesTracker<>(bundleContext, ModuleManager.class);
    }

    @Override
    public UserSession createContext(Message message) {
        try {
            return getUserSession((HttpServletRequest) message.get(AbstractHTTPDestination.HTTP_REQUEST));
        } catch (Exception ex) {
            // Logged at debug only, since a request without a session is normal for unprotected
            // resources.
            LOGGER.debug("The request has no session: {}", ex.getMessage());
            return null;
        }
    }

    /**
     * The session of the request, asked of the identity provider once and kept with the request.
     */
    UserSession getUserSession(HttpServletRequest request) throws Exception {
        // A second call within the same request returns the cached session without asking the
        // identity provider again.
        if (request.getAttribute(USER_SESSION_ATTRIBUTE) instanceof UserSession userSession) {
            return userSession;
        }
        // Throws when the module manager service or the core module cannot be found.
        IdentityProvider identityProvider = ((CoreModule) moduleManagerTracker.getService().getModuleById(CoreModule.MODULE_ID)).getIdentityProvider();
        // When no identity provider is set, the result is null rather than an error.
        UserSession userSession = identityProvider == null ? null : identityProvider.requestUserSession(new HttpUserSessionRequest(request));
        // Null results are not cached, so a later call in the same request asks the provider
        // again.
        if (userSession != null) {
            request.setAttribute(USER_SESSION_ATTRIBUTE, userSession);
        }
        return userSession;
    }

    /**
     * Stops the module manager tracker; call it when the provider is taken down.
     */
    public void onShutdown() {
        BpcServicesTracker.stopAll(this);
    }
}
