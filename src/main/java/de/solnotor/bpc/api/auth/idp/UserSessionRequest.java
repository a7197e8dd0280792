package de.solnotor.bpc.api.auth.idp;

/**
 * What an identity provider reads to find or create the session of a request.
 */
public interface UserSessionRequest {
}
