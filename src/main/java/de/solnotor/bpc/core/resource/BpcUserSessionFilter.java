/*
 * Guards annotated resource methods on the way in and returns the session cookie on the way out.
 * The request filter reads the matched method's annotations and fetches the session through
 * UserSessionContextProvider. It aborts with an error response when the session is missing, or
 * when it lacks both the role and the right. The provider caches the session as a request
 * attribute, and the response filter reads that attribute to decide whether to send a Set-Cookie
 * header. Both filters use the context fields injected per request, and onShutdown releases the
 * trackers.
 */
package de.solnotor.bpc.core.resource;

import de.solnotor.bpc.api.BpcServicesTracker;
import de.solnotor.bpc.api.CoreBundleConfiguration;
import de.solnotor.bpc.api.ErrorResponse;
import de.solnotor.bpc.api.auth.UserSession;
import de.solnotor.bpc.api.exception.IdentityProviderException;
import de.solnotor.bpc.api.exception.ServiceNotFoundException;
import de.solnotor.bpc.api.service.ErrorResponseService;
import de.solnotor.bpc.core.auth.idp.HttpUserSessionRequest;
import de.solnotor.bpc.core.exception.CoreErrorCode;
import de.solnotor.bpc.jaxrs.BpcRoleOrRightRequired;
import de.solnotor.bpc.jaxrs.BpcUserSessionRequired;
import de.solnotor.bpc.util.MapUtil;

import java.lang.reflect.Method;

import javax.annotation.Priority;
import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.Priorities;
import javax.ws.rs.container.ContainerRequestContext;
import javax.ws.rs.container.ContainerRequestFilter;
import javax.ws.rs.container.ContainerResponseContext;
import javax.ws.rs.container.ContainerResponseFilter;
import javax.ws.rs.container.ResourceInfo;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.NewCookie;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.osgi.framework.BundleContext;

/**
 * Enforces {@link BpcUserSessionRequired} (no session: 401) and {@link BpcRoleOrRightRequired}
 * (no session: 401, neither the role nor the right: 403), and sets the session cookie on the
 * response of a request that logged in.
 */
@Priority(Priorities.AUTHENTICATION)
public class BpcUserSessionFilter implements ContainerRequestFilter, ContainerResponseFilter {

    private static final Logger LOGGER = LogManager.getLogger(BpcUserSessionFilter.class);

    private final UserSessionContextProvider userSessionContextProvider;
    private final BpcServicesTracker<CoreBundleConfiguration> coreBundleConfigurationTracker;
    private final BpcServicesTracker<ErrorResponseService> errorResponseServiceTracker;

    /**
     * Injected by the JAX-RS runtime for the current request; both filter methods rely on these
     * being set before they run.
     */
    @Context
    private ResourceInfo resourceInfo;
    @Context
    private HttpServletRequest request;
    @Context
    private HttpHeaders httpHeaders;

    public BpcUserSessionFilter(BundleContext bundleContext, UserSessionContextProvider userSessionContextProvider) {
        this.userSessionContextProvider = userSessionContextProvider;
        this.coreBundleConfigurationTracker = new BpcServicesTracker<>(bundleContext, CoreBundleConfiguration.class);
        this.errorResponseServiceTracker = new BpcServicesTracker<>(bundleContext, ErrorResponseService.class);
    }

    @Override
    public void filter(ContainerRequestContext requestContext) {
        Method method = resourceInfo.getResourceMethod();
        BpcRoleOrRightRequired roleOrRight = method == null ? null : method.getAnnotation(BpcRoleOrRightRequired.class);
        // Unannotated methods, and requests with no matched resource method, pass without a
        // session lookup. BpcRoleOrRightRequired on its own also implies that a session is needed.
        if (roleOrRight == null && (method == null || !method.isAnnotationPresent(BpcUserSessionRequired.class))) {
            return;
        }
        try {
            // This call may log the user in and store the session on the request, which is what
            // lets the response filter find it later.
            UserSession userSession = userSessionContextProvider.getUserSession(request);
            if (userSession == null) {
                throw new IdentityProviderException(CoreErrorCode.AUTHENTICATION_UNAUTHORIZED, "CORE_ERROR_AUTHENTICATION_SESSION_REQUIRED");
            }
            // Either the role or the right is enough: a session with the role but without the
            // right passes.
            if (roleOrRight != null && !userSession.hasRole(roleOrRight.role()) && !userSession.hasRight(roleOrRight.right())) {
                throw new IdentityProviderException(CoreErrorCode.IDENTITY_PROVIDER_FORBIDDEN, "CORE_ERROR_AUTHENTICATION_ROLE_OR_RIGHT_REQUIRED",
                        MapUtil.mapOf("role", roleOrRight.role(), "right", roleOrRight.right()));
            }
        } catch (Exception ex) {
            // Every failure becomes the aborted response, so the resource method is not invoked.
            // This covers the two IdentityProviderExceptions above and anything the provider
            // throws. The error text is localised from the request headers.
            requestContext.abortWith(ErrorResponse.forException(ex).languageFrom(httpHeaders).usingTracker(errorResponseServiceTracker).build());
        }
    }

    @Override
    public void filter(ContainerRequestContext requestContext, ContainerResponseContext responseContext) {
        // Only requests whose session the provider cached get a cookie. Requests that never asked
        // for a session are skipped.
        if (!(request.getAttribute(UserSessionContextProvider.USER_SESSION_ATTRIBUTE) instanceof UserSession userSession)) {
            return;
        }
        try {
            String cookieName = coreBundleConfigurationTracker.getService().getCookieName();
            // The cookie is sent only when the request did not already carry this session id, for
            // example right after a login with credentials. When the cookie value matches, no
            // header is added.
            if (!userSession.getSessionId().equals(new HttpUserSessionRequest(request).getCookieValue(cookieName))) {
                responseContext.getHeaders().add(HttpHeaders.SET_COOKIE,
                        new NewCookie(cookieName, userSession.getSessionId(), "/", null, null, NewCookie.DEFAULT_MAX_AGE, false, true));
            }
        } catch (ServiceNotFoundException ex) {
            // Without the core configuration the response still goes out, only without the cookie.
            LOGGER.error("The session cookie could not be set.", ex);
        }
    }

    /**
     * Stops the trackers created in the constructor.
     */
    public void onShutdown() {
        BpcServicesTracker.stopAll(this);
    }
}
