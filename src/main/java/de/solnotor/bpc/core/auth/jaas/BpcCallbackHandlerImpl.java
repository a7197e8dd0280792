/*
 * Mutable holder of login credentials that also serves as a JAAS callback handler: callers set
 * username, password and tenant, then a login module's handle call copies name and password into
 * its callbacks.
 */
package de.solnotor.bpc.core.auth.jaas;

import de.solnotor.bpc.api.auth.jaas.BpcCallbackHandler;

import javax.security.auth.callback.Callback;
import javax.security.auth.callback.NameCallback;
import javax.security.auth.callback.PasswordCallback;
import javax.security.auth.callback.UnsupportedCallbackException;

/**
 * Answers the name and password callbacks of a login module. The credentials are kept, so that the
 * session can log in again for another tenant.
 */
public class BpcCallbackHandlerImpl implements BpcCallbackHandler {

    private String username;
    private char[] password;
    /**
     * handle never passes the tenant to a callback; OidcIdentityProvider reads it through
     * getTenant instead.
     */
    private String tenant;

    @Override
    public void handle(Callback[] callbacks) throws UnsupportedCallbackException {
        for (Callback callback : callbacks) {
            if (callback instanceof NameCallback nameCallback) {
                nameCallback.setName(username);
            } else if (callback instanceof PasswordCallback passwordCallback) {
                passwordCallback.setPassword(password);
            } else {
                // Any other callback type aborts the batch, though earlier callbacks may already
                // have been filled.
                throw new UnsupportedCallbackException(callback);
            }
        }
    }

    @Override
    public void setUsername(String username) {
        this.username = username;
    }

    @Override
    public String getUsername() {
        return username;
    }

    @Override
    public void setPassword(char[] password) {
        // The array is stored without copying, so the caller's later edits show in later logins.
        this.password = password;
    }

    @Override
    public void setTenant(String tenant) {
        this.tenant = tenant;
    }

    @Override
    public String getTenant() {
        return tenant;
    }
}
