/*
 * Proxy contract for flow instances. getConfig gives an instance's settings. Each do-method
 * forwards one HTTP method to that instance's server, passing the target path and URL, the
 * incoming URI details, headers and user session, and returns the answer as a JAX-RS Response. A
 * missing service, module or instance each has its own exception beside HttpProxyException, so
 * callers can tell these cases apart. POST and PUT carry the body as raw bytes, and there are no
 * OPTIONS or PATCH methods.
 */
package de.solnotor.bpc.api.service;

import de.solnotor.bpc.api.ModuleConfiguration;
import de.solnotor.bpc.api.auth.UserSession;
import de.solnotor.bpc.api.exception.HttpProxyException;
import de.solnotor.bpc.api.exception.ModuleInstanceNotFoundException;
import de.solnotor.bpc.api.exception.ModuleNotFoundException;
import de.solnotor.bpc.api.exception.ServiceNotFoundException;

import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.UriInfo;

/**
 * Forwards requests to the server of a flow instance and hands back its answer.
 */
public interface FlowService {

    /**
     * Declares the same lookup exceptions as the do-methods but no HttpProxyException, since it
     * forwards nothing.
     */
    ModuleConfiguration getConfig(String flowInstanceId)
            throws ServiceNotFoundException, ModuleNotFoundException, ModuleInstanceNotFoundException;

    /**
     * GET and DELETE take no body; targetPath and targetUrl go side by side, and uriInfo carries
     * the caller's request URI and query.
     */
    Response doGet(String flowInstanceId, String targetPath, String targetUrl, UriInfo uriInfo, HttpHeaders headers, UserSession userSession)
            throws HttpProxyException, ServiceNotFoundException, ModuleNotFoundException, ModuleInstanceNotFoundException;

    Response doPost(String flowInstanceId, String targetPath, String targetUrl, UriInfo uriInfo, HttpHeaders headers, UserSession userSession,
            byte[] body) throws HttpProxyException, ServiceNotFoundException, ModuleNotFoundException, ModuleInstanceNotFoundException;

    Response doPut(String flowInstanceId, String targetPath, String targetUrl, UriInfo uriInfo, HttpHeaders headers, UserSession userSession,
            byte[] body) throws HttpProxyException, ServiceNotFoundException, ModuleNotFoundException, ModuleInstanceNotFoundException;

    Response doDelete(String flowInstanceId, String targetPath, String targetUrl, UriInfo uriInfo, HttpHeaders headers, UserSession userSession)
            throws HttpProxyException, ServiceNotFoundException, ModuleNotFoundException, ModuleInstanceNotFoundException;
}
