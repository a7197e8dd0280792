/*
 * Reuses the backend-connection proxy configuration for flow instances; the constructor only
 * narrows the accepted type and passes the instance on unchanged.
 */
package de.solnotor.bpc.flow;

import de.solnotor.bpc.core.httpproxy.HttpProxyCallConfigFromBackendConnection;

/**
 * The proxy configuration of a flow instance, whose settings have the names of an http_proxy
 * backend connection's.
 */
public class HttpProxyCallConfigFromFlowInstance extends HttpProxyCallConfigFromBackendConnection {

    public HttpProxyCallConfigFromFlowInstance(FlowModuleInstance flowInstance) {
        super(flowInstance);
    }
}
