/*
 * Proxy contract for http_proxy backend connections, shaped like FlowService but keyed by a
 * backend connection instance id, and with OPTIONS and PATCH added. getConfig gives the
 * connection's settings. Each do-method forwards one HTTP method with the target path and URL, the
 * incoming URI details, headers and user session, and returns the answer as a JAX-RS Response. A
 * missing service, module or instance each has its own exception beside HttpProxyException, so
 * callers can answer an unknown connection differently from other failures.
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
 * Forwards requests to the backend of an http_proxy backend connection and hands back its answer.
 */
public interface HttpProxyService {

    /**
     * Reads the settings of one backend connection instance and forwards nothing, hence no
     * HttpProxyException.
     */
    ModuleConfiguration getConfig(String backendConnectionInstanceId)
            throws ServiceNotFoundException, ModuleNotFoundException, ModuleInstanceNotFoundException;

    Response doGet(String backendConnectionInstanceId, String targetPath, String targetUrl, UriInfo uriInfo, HttpHeaders headers,
            UserSession userSession) throws HttpProxyException, ServiceNotFoundException, ModuleNotFoundException, ModuleInstanceNotFoundException;

    /**
     * POST, PUT and PATCH take the request body as raw bytes, so the caller reads it fully before
     * the call.
     */
    Response doPost(String backendConnectionInstanceId, String targetPath, String targetUrl, UriInfo uriInfo, HttpHeaders headers,
            UserSession userSession, byte[] body)
            throws HttpProxyException, ServiceNotFoundException, ModuleNotFoundException, ModuleInstanceNotFoundException;

    Response doPut(String backendConnectionInstanceId, String targetPath, String targetUrl, UriInfo uriInfo, HttpHeaders headers,
            UserSession userSession, byte[] body)
            throws HttpProxyException, ServiceNotFoundException, ModuleNotFoundException, ModuleInstanceNotFoundException;

    Response doDelete(String backendConnectionInstanceId, String targetPath, String targetUrl, UriInfo uriInfo, HttpHeaders headers,
            UserSession userSession) throws HttpProxyException, ServiceNotFoundException, ModuleNotFoundException, ModuleInstanceNotFoundException;

    /**
     * OPTIONS, like GET and DELETE, carries no body; it and PATCH exist here but not on
     * FlowService.
     */
    Response doOptions(String backendConnectionInstanceId, String targetPath, String targetUrl, UriInfo uriInfo, HttpHeaders headers,
            UserSession userSession) throws HttpProxyException, ServiceNotFoundException, ModuleNotFoundException, ModuleInstanceNotFoundException;

    Response doPatch(String backendConnectionInstanceId, String targetPath, String targetUrl, UriInfo uriInfo, HttpHeaders headers,
            UserSession userSession, byte[] body)
            throws HttpProxyException, ServiceNotFoundException, ModuleNotFoundException, ModuleInstanceNotFoundException;
}
