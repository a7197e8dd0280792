package de.solnotor.bpc.api.auth;

/**
 * The session of a logged-in user.
 */
public interface UserSession {

    String getLoginName();
}
