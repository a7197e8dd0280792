package de.solnotor.bpc.util;

import java.net.HttpURLConnection;
import java.security.NoSuchAlgorithmException;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;

/**
 * The certificates that the program's outgoing HTTPS connections trust: those of the JVM.
 */
public final class BpcTrustStore {

    private static final BpcTrustStore INSTANCE = new BpcTrustStore();

    private BpcTrustStore() {
    }

    public static BpcTrustStore getInstance() {
        return INSTANCE;
    }

    public SSLContext getBpcSslContext() throws NoSuchAlgorithmException {
        return SSLContext.getDefault();
    }

    /**
     * Makes an HTTPS connection trust these certificates; other connections stay as they are.
     */
    public void setTo(HttpURLConnection connection) throws NoSuchAlgorithmException {
        if (connection instanceof HttpsURLConnection httpsConnection) {
            httpsConnection.setSSLSocketFactory(getBpcSslContext().getSocketFactory());
        }
    }
}
