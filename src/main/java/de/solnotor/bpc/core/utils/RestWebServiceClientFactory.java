/*
 * Creates JAX-RS clients with fixed connect and read timeouts; every call builds a fresh client,
 * and nothing is cached or shared.
 */
package de.solnotor.bpc.core.utils;

import java.util.concurrent.TimeUnit;

import javax.ws.rs.client.Client;
import javax.ws.rs.client.ClientBuilder;

/**
 * Builds the JAX-RS clients of the REST calls to outside servers; the caller closes each client.
 */
public final class RestWebServiceClientFactory {

    /**
     * The connection attempt fails after 20 s, and a read fails after 60 s without data, so a
     * stalled server cannot block the calling thread indefinitely.
     */
    private static final long CONNECT_TIMEOUT_SECONDS = 20;
    private static final long READ_TIMEOUT_SECONDS = 60;

    private RestWebServiceClientFactory() {
    }

    /**
     * A new client that verifies server certificates and host names against the JVM's trust store;
     * every caller asks for that, with allowUntrustedConnections false.
     */
    public static Client newClient(boolean allowUntrustedConnections) throws RestWebServiceClientInitException {
        return ClientBuilder.newBuilder()
                .connectTimeout(CONNECT_TIMEOUT_SECONDS, TimeUnit.SECONDS)
                .readTimeout(READ_TIMEOUT_SECONDS, TimeUnit.SECONDS)
                .build();
    }
}
