package de.solnotor.bpc.core.utils;

import de.solnotor.bpc.util.BpcTrustStore;

import java.security.GeneralSecurityException;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLContext;
import javax.ws.rs.client.Client;
import javax.ws.rs.client.ClientBuilder;

/**
 * Builds the JAX-RS clients of the REST calls to outside servers; the caller closes each client.
 */
public final class RestWebServiceClientFactory {

    private static final long CONNECT_TIMEOUT_SECONDS = 20;
    private static final long READ_TIMEOUT_SECONDS = 60;

    private RestWebServiceClientFactory() {
    }

    /**
     * A new client; with allowUntrustedConnections it accepts any server certificate and host name,
     * else it verifies them against the JVM's trust store.
     */
    public static Client newClient(boolean allowUntrustedConnections) throws RestWebServiceClientInitException {
        ClientBuilder builder = ClientBuilder.newBuilder()
                .connectTimeout(CONNECT_TIMEOUT_SECONDS, TimeUnit.SECONDS)
                .readTimeout(READ_TIMEOUT_SECONDS, TimeUnit.SECONDS);
        if (allowUntrustedConnections) {
            try {
                SSLContext sslContext = SSLContext.getInstance("TLS");
                sslContext.init(null, BpcTrustStore.TRUST_ALL, null);
                builder.sslContext(sslContext).hostnameVerifier((host, session) -> true);
            } catch (GeneralSecurityException ex) {
                throw new RestWebServiceClientInitException("The TLS context of the REST client could not be built.", ex);
            }
        }
        return builder.build();
    }
}
