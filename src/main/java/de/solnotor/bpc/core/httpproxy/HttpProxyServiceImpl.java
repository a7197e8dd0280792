/*
 * Forwards proxied GET, POST, PUT, DELETE, OPTIONS and PATCH requests through a backend connection
 * instance. Each request looks up the instance by id in the backendconnection module via the
 * ModuleManager. It then builds a fresh HttpProxyCall from that instance and the core cookie name,
 * and passes the request, plus a non-hijackable session id derived from the user session, to the
 * matching method of that call. Three trackers created from the bundle context supply the
 * ModuleManager, the core configuration and the client session manager. shutdownService passes
 * this object to BpcServicesTracker.stopAll.
 */
package de.solnotor.bpc.core.httpproxy;

import de.solnotor.bpc.api.BpcService;
import de.solnotor.bpc.api.BpcServicesTracker;
import de.solnotor.bpc.api.ClientSessionManager;
import de.solnotor.bpc.api.CoreBundleConfiguration;
import de.solnotor.bpc.api.ModuleConfiguration;
import de.solnotor.bpc.api.ModuleInstance;
import de.solnotor.bpc.api.ModuleManager;
import de.solnotor.bpc.api.auth.UserSession;
import de.solnotor.bpc.api.exception.HttpProxyException;
import de.solnotor.bpc.api.exception.ModuleInstanceNotFoundException;
import de.solnotor.bpc.api.exception.ModuleNotFoundException;
import de.solnotor.bpc.api.exception.ServiceNotFoundException;
import de.solnotor.bpc.api.service.HttpProxyService;
import de.solnotor.bpc.backendconnections.BackendConnectionsModule;

import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.UriInfo;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.osgi.framework.BundleContext;

/**
 * Implementation of {@link HttpProxyService} (http_proxy module)
 */
public class HttpProxyServiceImpl implements HttpProxyService, BpcService {

    private static final Logger LOGGER = LogManager.getLogger(HttpProxyServiceImpl.class);

    private final BundleContext bundleContext;
    private final BpcServicesTracker<ModuleManager> moduleManagerTracker;
    private final BpcServicesTracker<CoreBundleConfiguration> coreBundleConfigurationTracker;
    /**
     * Consulted only when a request carries a non-null user session.
     */
    private final BpcServicesTracker<ClientSessionManager> clientSessionManagerBpcServicesTracker;

    public HttpProxyServiceImpl(BundleContext bundleContext) {
        this.bundleContext = bundleContext;
        moduleManagerTracker = new BpcServicesTracker<>(bundleContext, ModuleManager.class);
        coreBundleConfigurationTracker = new BpcServicesTracker<>(bundleContext, CoreBundleConfiguration.class);
        clientSessionManagerBpcServicesTracker = new BpcServicesTracker<>(bundleContext, ClientSessionManager.class);
    }


    @Override
    public BundleContext getBundleContext() {
        return this.bundleContext;
    }

    @Override
    public void shutdownService() {
        LOGGER.info("shutdownService");
        BpcServicesTracker.stopAll(this);
    }


    @Override
    public ModuleConfiguration getConfig(String backendConnectionInstanceId)
        throws ServiceNotFoundException, ModuleNotFoundException, ModuleInstanceNotFoundException {


        // The module registered as "backendconnection" is cast to BackendConnectionsModule to
        // reach its instance lookup. Lookup failures propagate to the caller.
        final BackendConnectionsModule backendConnectionModule
            = (BackendConnectionsModule) moduleManagerTracker.getService().getModuleById("backendconnection");

        final ModuleInstance backendConnectionInstance
            = backendConnectionModule.getModuleInstanceById(backendConnectionInstanceId);

        // Returns the instance's configuration without building a proxy call.
        return backendConnectionInstance.getConfiguration();
    }


    private HttpProxyCall getHttpProxyCallForBackendConnectionInstance(String backendConnectionInstanceId)
        throws ServiceNotFoundException, ModuleNotFoundException, ModuleInstanceNotFoundException {

        // The cookie name is read first, so a missing core configuration service fails before any
        // module lookup.
        final CoreBundleConfiguration coreConfiguration = coreBundleConfigurationTracker.getService();
        final String cookieName = coreConfiguration.getCookieName();

        final BackendConnectionsModule backendConnectionModule
            = (BackendConnectionsModule) moduleManagerTracker.getService().getModuleById("backendconnection");

        final ModuleInstance backendConnectionInstance
            = backendConnectionModule.getModuleInstanceById(backendConnectionInstanceId);

        // A new config and a new call are built for each request, so no HttpProxyCall object is
        // shared between requests.
        HttpProxyCallConfig config = new HttpProxyCallConfigFromBackendConnection(backendConnectionInstance);

        return new HttpProxyCall(config, cookieName);
    }

    private String getNonHijackableSessionId(UserSession userSession) throws ServiceNotFoundException {
        // A null session maps to a null id without touching the session manager, so requests
        // without a session do not depend on that service.
        if (userSession == null) {
            return null;
        }

        final ClientSessionManager clientSessionManager = clientSessionManagerBpcServicesTracker.getService();
        // The session id is mapped through the session manager, and its result, null included, is
        // passed on as it is.
        return clientSessionManager.getNonHijackableSessionIdFromSessionId(userSession.getSessionId());
    }

    @Override
    public Response doGet(String backendConnectionInstanceId, String targetPath, String targetUrl, UriInfo uriInfo, HttpHeaders headers, UserSession userSession)
        throws HttpProxyException, ServiceNotFoundException, ModuleNotFoundException, ModuleInstanceNotFoundException {

        // Headers, session and body appear only as literal "..." placeholders. Just the instance
        // id, paths and uriInfo are logged.
        LOGGER.info("doGet backendConnectionInstanceId={}, targetPath={}, targetUrl={}, uriInfo={}, headers=..., userSession=...=", backendConnectionInstanceId, targetPath, targetUrl, uriInfo);

        // Java evaluates the receiver before the arguments, so instance lookup failures are thrown
        // before the session manager is consulted.
        return getHttpProxyCallForBackendConnectionInstance(backendConnectionInstanceId)
            .doGet(targetPath, targetUrl, uriInfo, headers, userSession, getNonHijackableSessionId(userSession));
    }


    @Override
    public Response doPost(String backendConnectionInstanceId, String targetPath, String targetUrl, UriInfo uriInfo, HttpHeaders headers, UserSession userSession, byte[] body)
        throws HttpProxyException, ServiceNotFoundException, ModuleNotFoundException, ModuleInstanceNotFoundException {

        LOGGER.info("doPost backendConnectionInstanceId={}, targetPath={}, targetUrl={}, uriInfo={}, headers=..., userSession=..., body=...=", backendConnectionInstanceId, targetPath, targetUrl, uriInfo);


        // Same lookup-then-session-id order as doGet. The request body is handed through as the
        // last argument.
        return getHttpProxyCallForBackendConnectionInstance(backendConnectionInstanceId)
            .doPost(targetPath, targetUrl, uriInfo, headers, userSession, getNonHijackableSessionId(userSession), body);
    }

    @Override
    public Response doPut(String backendConnectionInstanceId, String targetPath, String targetUrl, UriInfo uriInfo, HttpHeaders headers, UserSession userSession, byte[] body)
        throws HttpProxyException, ServiceNotFoundException, ModuleNotFoundException, ModuleInstanceNotFoundException {

        LOGGER.info("doPut backendConnectionInstanceId={}, targetPath={}, targetUrl={}, uriInfo={}, headers=..., userSession=..., body=...=", backendConnectionInstanceId, targetPath, targetUrl, uriInfo);


        // PUT follows the same order, with the body passed on as given.
        return getHttpProxyCallForBackendConnectionInstance(backendConnectionInstanceId)
            .doPut(targetPath, targetUrl, uriInfo, headers, userSession, getNonHijackableSessionId(userSession), body);

    }

    @Override
    public Response doDelete(String backendConnectionInstanceId, String targetPath, String targetUrl, UriInfo uriInfo, HttpHeaders headers, UserSession userSession) throws HttpProxyException, ServiceNotFoundException, ModuleNotFoundException, ModuleInstanceNotFoundException {
        LOGGER.info("doDelete backendConnectionInstanceId={}, targetPath={}, targetUrl={}, uriInfo={}, headers=..., userSession=...=", backendConnectionInstanceId, targetPath, targetUrl, uriInfo);

        // Same sequence as doGet, ending in the call's doDelete.
        return getHttpProxyCallForBackendConnectionInstance(backendConnectionInstanceId)
            .doDelete(targetPath, targetUrl, uriInfo, headers, userSession, getNonHijackableSessionId(userSession));
    }


    @Override
    public Response doOptions(String backendConnectionInstanceId, String targetPath, String targetUrl, UriInfo uriInfo, HttpHeaders headers, UserSession userSession)
        throws HttpProxyException, ServiceNotFoundException, ModuleNotFoundException, ModuleInstanceNotFoundException {
        LOGGER.info("doOptions backendConnectionInstanceId={}, targetPath={}, targetUrl={}, uriInfo={}, headers=..., userSession=...=", backendConnectionInstanceId, targetPath, targetUrl, uriInfo);

        // Same sequence as doGet, ending in the call's doOptions.
        return getHttpProxyCallForBackendConnectionInstance(backendConnectionInstanceId)
            .doOptions(targetPath, targetUrl, uriInfo, headers, userSession, getNonHijackableSessionId(userSession));
    }

    @Override
    public Response doPatch(String backendConnectionInstanceId, String targetPath, String targetUrl, UriInfo uriInfo, HttpHeaders headers, UserSession userSession, byte[] body)
        throws HttpProxyException, ServiceNotFoundException, ModuleNotFoundException, ModuleInstanceNotFoundException {
        LOGGER.info("doPatch backendConnectionInstanceId={}, targetPath={}, targetUrl={}, uriInfo={}, headers=..., userSession=..., body=...=", backendConnectionInstanceId, targetPath, targetUrl, uriInfo);

        // Same sequence as doPost, with the body passed to the call's doPatch.
        return getHttpProxyCallForBackendConnectionInstance(backendConnectionInstanceId)
            .doPatch(targetPath, targetUrl, uriInfo, headers, userSession, getNonHijackableSessionId(userSession), body);
    }

}
