package de.solnotor.bpc.core.apikey;

import de.solnotor.bpc.api.auth.UserSession;

/**
 * The session of a caller that authenticates with an API key instead of a login, holding the roles
 * of the user the key is assigned to. The identity provider only tells these sessions apart from
 * login sessions.
 */
public abstract class APIKeySession implements UserSession {
}
