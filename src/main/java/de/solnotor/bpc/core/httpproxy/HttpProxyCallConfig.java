/*
 * Lists what a proxied HTTP call reads about its backend: the target URL, which headers to drop
 * and which to add, basic authentication, a timeout, an outbound proxy server, TLS trust, and
 * whether the session's JWT or id are passed on.
 */
package de.solnotor.bpc.core.httpproxy;

import java.util.List;
import java.util.Map;

/**
 * What a {@link HttpProxyCall} needs to know about its backend: where it is, how to connect and
 * which headers to drop or add.
 */
public interface HttpProxyCallConfig {

    String getBaseUrl();

    String getModuleInstanceId();

    /**
     * Names of the headers that are not passed on.
     */
    List<?> getHttpHeaderFilters();

    /**
     * Headers sent to the backend on every request; the values may hold placeholders.
     */
    Map<String, String> getAdditionalHttpHeaders();

    boolean isBasicAuthEnabled();

    String getBasicAuthUsername();

    String getBasicAuthPassword();

    /**
     * Connect and receive timeout in seconds; 0 or less for the client's defaults.
     */
    long getTimeout();

    String getProxyServer();

    Integer getProxyServerPort();

    boolean isAllowUntrustedConnectionsEnabled();

    boolean isInjectSessionJwtEnabled();

    boolean isSendSessionIdEnabled();
}
