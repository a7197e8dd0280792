/*
 * Maps a session id to a URL-safe HMAC-SHA256 digest under a random 32-byte key held by this
 * instance. The same instance always yields the same output for the same id. A new instance draws
 * a new key, so its outputs differ from those of earlier instances.
 */
package de.solnotor.bpc.core.service;

import de.solnotor.bpc.api.ClientSessionManager;
import de.solnotor.bpc.util.StringUtil;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Base64;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Derives the id that stands for a session towards backends: an HMAC-SHA256 of the session id
 * under a key drawn at start, so the session id cannot be found from it.
 */
public class ClientSessionManagerImpl implements ClientSessionManager {

    private static final String ALGORITHM = "HmacSHA256";

    private final SecretKeySpec key;

    public ClientSessionManagerImpl() {
        // A 256-bit key, drawn once per object and never stored, so derived ids change whenever
        // the object is built anew.
        byte[] secret = new byte[32];
        new SecureRandom().nextBytes(secret);
        this.key = new SecretKeySpec(secret, ALGORITHM);
    }

    @Override
    public String getNonHijackableSessionIdFromSessionId(String sessionId) {
        // Null or empty ids give null rather than a digest of the empty string.
        if (StringUtil.isNullOrEmpty(sessionId)) {
            return null;
        }
        try {
            // A new Mac per call because Mac objects are not thread-safe; this keeps the method
            // usable from concurrent requests.
            Mac mac = Mac.getInstance(ALGORITHM);
            mac.init(key);
            // The 32-byte digest becomes 43 URL-safe Base64 characters without padding (32 * 8 / 6
            // rounded up), so it fits in URLs and headers as it is.
            return Base64.getUrlEncoder().withoutPadding().encodeToString(mac.doFinal(sessionId.getBytes(StandardCharsets.UTF_8)));
        } catch (GeneralSecurityException ex) {
            throw new IllegalStateException(ALGORITHM + " is not available.", ex);
        }
    }
}
