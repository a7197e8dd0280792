/*
 * JAAS login module for the jdbc realm following the usual two-phase protocol: login collects
 * credentials through the callback handler, verifies them with a freshly built JDBCBackingEngine
 * and stages the principals privately; commit publishes them on the subject, abort discards them,
 * and logout removes exactly the staged set again.
 */
package de.solnotor.bpc.core.auth.jaas.jdbc;

import java.security.Principal;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.security.auth.Subject;
import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.NameCallback;
import javax.security.auth.callback.PasswordCallback;
import javax.security.auth.login.FailedLoginException;
import javax.security.auth.login.LoginException;
import javax.security.auth.spi.LoginModule;

import org.apache.karaf.jaas.boot.principal.UserPrincipal;

/**
 * The login module of the realm "jdbc": checks the password against the user table, then gives
 * the subject the user, its roles (those of its groups included) and its groups.
 */
public class JDBCLoginModule implements LoginModule {

    private Subject subject;
    private CallbackHandler callbackHandler;
    private Map<String, ?> options;
    /**
     * Principals staged by login; logout uses this set to remove only what this module added to
     * the subject.
     */
    private final Set<Principal> principals = new HashSet<>();

    @Override
    public void initialize(Subject subject, CallbackHandler callbackHandler, Map<String, ?> sharedState, Map<String, ?> options) {
        this.subject = subject;
        this.callbackHandler = callbackHandler;
        this.options = options;
    }

    @Override
    public boolean login() throws LoginException {
        NameCallback nameCallback = new NameCallback("Username: ");
        PasswordCallback passwordCallback = new PasswordCallback("Password: ", false);
        try {
            callbackHandler.handle(new Callback[] {nameCallback, passwordCallback});
        } catch (Exception ex) {
            // Handler failures, including UnsupportedCallbackException, surface as a
            // LoginException with the original as cause.
            throw (LoginException) new LoginException(ex.getMessage()).initCause(ex);
        }
        String username = nameCallback.getName();
        char[] password = passwordCallback.getPassword();
        // A null name or password is refused before any database work; an empty password still
        // reaches checkPassword.
        if (username == null || password == null) {
            throw new FailedLoginException("Username and password are required.");
        }
        try {
            // A new engine, and with it a new data source lookup and statement load, on each login
            // attempt.
            JDBCBackingEngine engine = JDBCBackingEngineFactory.createBackingEngine(options);
            if (!engine.checkPassword(username, new String(password))) {
                throw new FailedLoginException("Password does not match for user " + username);
            }
            UserPrincipal user = new UserPrincipal(username);
            principals.add(user);
            principals.addAll(engine.listRoles(user));
            principals.addAll(engine.listGroups(user));
        } catch (RuntimeException ex) {
            throw (LoginException) new LoginException(ex.getMessage()).initCause(ex);
        }
        return true;
    }

    @Override
    public boolean commit() {
        subject.getPrincipals().addAll(principals);
        return true;
    }

    @Override
    public boolean abort() {
        principals.clear();
        return true;
    }

    @Override
    public boolean logout() {
        subject.getPrincipals().removeAll(principals);
        principals.clear();
        return true;
    }
}
