/*
 * The setters fill username, password and tenant before the handler reaches a login module; the
 * password is passed as a char array.
 */
package de.solnotor.bpc.api.auth.jaas;

import javax.security.auth.callback.CallbackHandler;

/**
 * Hands a login module the credentials of a login; kept with the session to log in again.
 */
public interface BpcCallbackHandler extends CallbackHandler {

    void setUsername(String username);

    String getUsername();

    void setPassword(char[] password);

    void setTenant(String tenant);

    String getTenant();
}
