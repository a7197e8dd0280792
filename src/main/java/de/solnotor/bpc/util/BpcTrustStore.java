/*
 * Singleton that applies TLS trust to outgoing connections: to HttpURLConnection through the
 * default SSLContext's socket factory, and to CXF WebClients through the conduit's TLS parameters.
 * It keeps no changing state, so every call reads the JVM's current defaults.
 */
package de.solnotor.bpc.util;

import java.net.HttpURLConnection;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.X509Certificate;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import org.apache.cxf.configuration.jsse.TLSClientParameters;
import org.apache.cxf.jaxrs.client.WebClient;
import org.apache.cxf.transport.http.HTTPConduit;

/**
 * The certificates that the program's outgoing HTTPS connections trust: those of the JVM.
 */
public final class BpcTrustStore {

    /**
     * Created eagerly and holding no mutable state, so threads can share it without locking.
     */
    private static final BpcTrustStore INSTANCE = new BpcTrustStore();

    /**
     * Accepts every certificate, for connections that are configured to allow untrusted ones.
     */
    private static final TrustManager[] TRUST_ALL = {new X509TrustManager() {
        @Override
        public void checkClientTrusted(X509Certificate[] chain, String authType) {
        }

        @Override
        public void checkServerTrusted(X509Certificate[] chain, String authType) {
        }

        @Override
        public X509Certificate[] getAcceptedIssuers() {
            return new X509Certificate[0];
        }
    }};

    private BpcTrustStore() {
    }

    public static BpcTrustStore getInstance() {
        return INSTANCE;
    }

    public SSLContext getBpcSslContext() throws NoSuchAlgorithmException {
        // SSLContext.getDefault uses the JVM's default key and trust material, e.g. the
        // javax.net.ssl.trustStore settings or the runtime's cacerts.
        return SSLContext.getDefault();
    }

    /**
     * Makes an HTTPS connection trust these certificates; other connections stay as they are.
     */
    public void setTo(HttpURLConnection connection) throws NoSuchAlgorithmException {
        // Plain HTTP connections have no TLS, so they are left unchanged.
        if (connection instanceof HttpsURLConnection httpsConnection) {
            // Must run before the connection connects, since the factory is used when the socket
            // is opened.
            httpsConnection.setSSLSocketFactory(getBpcSslContext().getSocketFactory());
        }
    }

    /**
     * Makes the client trust these certificates, or any certificate and host name when
     * {@code allowUntrusted} is set.
     */
    public void setTo(WebClient client, boolean allowUntrusted) throws KeyStoreException, NoSuchAlgorithmException {
        // Works on the client's HTTP conduit, so the TLS settings apply to every request this
        // WebClient sends.
        HTTPConduit conduit = WebClient.getConfig(client).getHttpConduit();
        // Existing parameters are reused, so other TLS settings already on the conduit are kept;
        // only the trust managers and the host name check change.
        TLSClientParameters parameters = conduit.getTlsClientParameters() == null
                ? new TLSClientParameters() : conduit.getTlsClientParameters();
        if (allowUntrusted) {
            parameters.setTrustManagers(TRUST_ALL);
            parameters.setDisableCNCheck(true);
        } else {
            TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            // A null KeyStore makes the factory load the JVM's default trust store, the same
            // certificates that getBpcSslContext trusts.
            factory.init((KeyStore) null);
            parameters.setTrustManagers(factory.getTrustManagers());
        }
        // Set back explicitly, because newly created parameters reach the conduit only through
        // this call.
        conduit.setTlsClientParameters(parameters);
    }
}
