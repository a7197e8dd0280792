package de.solnotor.bpc.api;

/**
 * Knows the sessions of the program's clients.
 */
public interface ClientSessionManager {

    /**
     * An id that stands for the session towards backends, from which the session id itself
     * cannot be found; null when there is no session id.
     */
    String getNonHijackableSessionIdFromSessionId(String sessionId);
}
