/*
 * Forwards GET, POST, PUT and DELETE requests to a flow module instance. For each request, the
 * tracked ModuleManager looks up the "flow" module and then the instance by id. The instance is
 * wrapped in a proxy configuration with the core cookie name and handed to a fresh HttpProxyCall,
 * along with a session id derived from the user's session. getConfig uses the same lookup to
 * return the instance's configuration. The constructor opens the three trackers, and
 * shutdownService releases them together.
 */
package de.solnotor.bpc.flow;

import de.solnotor.bpc.api.BpcService;
import de.solnotor.bpc.api.BpcServicesTracker;
import de.solnotor.bpc.api.ClientSessionManager;
import de.solnotor.bpc.api.CoreBundleConfiguration;
import de.solnotor.bpc.api.ModuleConfiguration;
import de.solnotor.bpc.api.ModuleManager;
import de.solnotor.bpc.api.auth.UserSession;
import de.solnotor.bpc.api.exception.HttpProxyException;
import de.solnotor.bpc.api.exception.ModuleInstanceNotFoundException;
import de.solnotor.bpc.api.exception.ModuleNotFoundException;
import de.solnotor.bpc.api.exception.ServiceNotFoundException;
import de.solnotor.bpc.api.service.FlowService;
import de.solnotor.bpc.core.httpproxy.HttpProxyCall;
import de.solnotor.bpc.core.httpproxy.HttpProxyCallConfig;

import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.UriInfo;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.osgi.framework.BundleContext;

public class FlowServiceImpl implements FlowService, BpcService {

    private static final Logger LOGGER = LogManager.getLogger(FlowServiceImpl.class);

    private final BundleContext bundleContext;
    private final BpcServicesTracker<ModuleManager> moduleManagerTracker;
    private final BpcServicesTracker<CoreBundleConfiguration> coreBundleConfigurationTracker;
    /**
     * Maps a user's session id to the non-hijackable id that goes along with each proxied call.
     */
    private final BpcServicesTracker<ClientSessionManager> clientSessionManagerBpcServicesTracker;

    public FlowServiceImpl(final BundleContext bundleContext) {
        this.bundleContext = bundleContext;
        moduleManagerTracker = new BpcServicesTracker<>(bundleContext, ModuleManager.class);
        coreBundleConfigurationTracker = new BpcServicesTracker<>(bundleContext, CoreBundleConfiguration.class);
        clientSessionManagerBpcServicesTracker = new BpcServicesTracker<>(bundleContext, ClientSessionManager.class);
    }

    @Override
    public BundleContext getBundleContext() {
        return bundleContext;
    }

    @Override
    public void shutdownService() {
        LOGGER.info("shutdownService");
        BpcServicesTracker.stopAll(this);
    }

    @Override
    public ModuleConfiguration getConfig(String flowInstanceId) throws ServiceNotFoundException, ModuleNotFoundException, ModuleInstanceNotFoundException {
        // The casts expect the module registered as "flow" to be a FlowModule and the id to name a
        // FlowModuleInstance. Any other type throws ClassCastException.
        FlowModule flowModule = (FlowModule) moduleManagerTracker.getService().getModuleById("flow");
        FlowModuleInstance flowInstance = (FlowModuleInstance) flowModule.getModuleInstanceById(flowInstanceId);
        return flowInstance.getConfiguration();
    }

    /**
     * Nothing is cached. Module, instance and cookie name are read again for each request, so
     * every call uses them as they are at call time.
     */
    private HttpProxyCall getHttpProxyCallForFlowInstance(String flowInstanceId) throws ServiceNotFoundException, ModuleNotFoundException, ModuleInstanceNotFoundException {
        CoreBundleConfiguration coreBundleConfig = coreBundleConfigurationTracker.getService();
        String cookieName = coreBundleConfig.getCookieName();
        FlowModule flowModule = (FlowModule) moduleManagerTracker.getService().getModuleById("flow");
        FlowModuleInstance flowInstance = (FlowModuleInstance) flowModule.getModuleInstanceById(flowInstanceId);
        HttpProxyCallConfig config = new HttpProxyCallConfigFromFlowInstance(flowInstance);
        return new HttpProxyCall(config, cookieName);
    }

    /**
     * A null session returns a null id without consulting the session manager, so calls without a
     * session never use the ClientSessionManager tracker.
     */
    private String getNonHijackableSessionId(final UserSession userSession) throws ServiceNotFoundException {
        if (userSession == null) {
            return null;
        }
        final ClientSessionManager clientSessionManager = clientSessionManagerBpcServicesTracker.getService();
        return clientSessionManager.getNonHijackableSessionIdFromSessionId(userSession.getSessionId());
    }

    @Override
    public Response doGet(final String flowInstanceId, final String targetPath, final String targetUrl, final UriInfo uriInfo, HttpHeaders headers, final UserSession userSession) throws HttpProxyException, ServiceNotFoundException, ModuleNotFoundException, ModuleInstanceNotFoundException {
        // Headers and session are kept out of the log and appear as "..."; only the instance id,
        // path, URL and uriInfo are written.
        LOGGER.info("doGet flowInstanceId={}, targetPath={}, targetUrl={}, uriInfo={}, headers=..., userSession=...=", flowInstanceId, targetPath, targetUrl, uriInfo);
        // Java evaluates the receiver before the arguments, so the proxy call is built before the
        // session id is resolved, and instance lookup failures surface first.
        return getHttpProxyCallForFlowInstance(flowInstanceId).doGet(targetPath, targetUrl, uriInfo, headers, userSession, getNonHijackableSessionId(userSession));
    }

    @Override
    public Response doPost(final String flowInstanceId, final String targetPath, final String targetUrl, final UriInfo uriInfo, HttpHeaders headers, final UserSession userSession, byte[] body) throws HttpProxyException, ServiceNotFoundException, ModuleNotFoundException, ModuleInstanceNotFoundException {
        LOGGER.info("doPost flowInstanceId={}, targetPath={}, targetUrl={}, uriInfo={}, headers=..., userSession=..., body=...=", flowInstanceId, targetPath, targetUrl, uriInfo);
        // Same order as doGet, with the request body bytes passed as the last argument.
        return getHttpProxyCallForFlowInstance(flowInstanceId).doPost(targetPath, targetUrl, uriInfo, headers, userSession, getNonHijackableSessionId(userSession), body);
    }

    @Override
    public Response doPut(final String flowInstanceId, final String targetPath, final String targetUrl, final UriInfo uriInfo, HttpHeaders headers, final UserSession userSession, byte[] body) throws HttpProxyException, ServiceNotFoundException, ModuleNotFoundException, ModuleInstanceNotFoundException {
        LOGGER.info("doPut flowInstanceId={}, targetPath={}, targetUrl={}, uriInfo={}, headers=..., userSession=..., body=...=", flowInstanceId, targetPath, targetUrl, uriInfo);
        // PUT follows the doPost pattern; only the HttpProxyCall method differs.
        return getHttpProxyCallForFlowInstance(flowInstanceId).doPut(targetPath, targetUrl, uriInfo, headers, userSession, getNonHijackableSessionId(userSession), body);
    }

    @Override
    public Response doDelete(final String flowInstanceId, final String targetPath, final String targetUrl, final UriInfo uriInfo, HttpHeaders headers, final UserSession userSession) throws HttpProxyException, ServiceNotFoundException, ModuleNotFoundException, ModuleInstanceNotFoundException {
        LOGGER.info("doDelete flowInstanceId={}, targetPath={}, targetUrl={}, uriInfo={}, headers=..., userSession=...=", flowInstanceId, targetPath, targetUrl, uriInfo);
        // DELETE follows the doGet pattern and passes no body.
        return getHttpProxyCallForFlowInstance(flowInstanceId).doDelete(targetPath, targetUrl, uriInfo, headers, userSession, getNonHijackableSessionId(userSession));
    }

}
