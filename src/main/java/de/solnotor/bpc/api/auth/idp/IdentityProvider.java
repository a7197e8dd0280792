/*
 * The contract a login backend implements. It creates sessions from credentials, from a callback
 * handler or from a request, checks and renews them, moves them to another tenant and ends them.
 * isOwner lets a caller pick the provider that made a session before calling checkSession or
 * updateSession on it.
 */
package de.solnotor.bpc.api.auth.idp;

import de.solnotor.bpc.api.auth.UserSession;
import de.solnotor.bpc.api.auth.jaas.BpcCallbackHandler;
import de.solnotor.bpc.api.exception.IdentityProviderException;

/**
 * Logs users in and keeps their sessions.
 */
public interface IdentityProvider {

    void destroy();

    /**
     * True when the session was created by this kind of identity provider.
     */
    boolean isOwner(UserSession userSession);

    /**
     * The session while it is valid, else null.
     */
    UserSession checkSession(UserSession userSession, long sessionCheckIntervalInSeconds);

    UserSession login(String tenant, String username, String password) throws IdentityProviderException;

    UserSession login(BpcCallbackHandler bpcCallbackHandler) throws IdentityProviderException;

    /**
     * A new session of the same user for another tenant; the old session ends.
     */
    UserSession updateSession(UserSession oldSession, String newTenant) throws IdentityProviderException;

    /**
     * Takes only the session id, so a provider must find the session from the id alone.
     */
    void logout(String sessionId);

    boolean canUpdateUserPasswords() throws IdentityProviderException;

    void updateUserPassword(String userName, String oldPassword, String newPassword) throws IdentityProviderException;

    /**
     * The session that the request carries or logs in with, else null.
     */
    UserSession requestUserSession(UserSessionRequest userSessionRequest) throws IdentityProviderException;
}
