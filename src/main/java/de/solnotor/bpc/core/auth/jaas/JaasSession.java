/*
 * Wraps a completed JAAS LoginContext as a UserSession. The constructor fixes the login name and
 * looks up the user's profile once, while organisations, roles and rights are read fresh from the
 * subject's principals on every call and turned into domain objects by the factories. The callback
 * handler is kept so that its stored credentials can be reused, and destroy logs out of the login
 * context.
 */
package de.solnotor.bpc.core.auth.jaas;

import de.solnotor.bpc.api.auth.Organisation;
import de.solnotor.bpc.api.auth.Right;
import de.solnotor.bpc.api.auth.Role;
import de.solnotor.bpc.api.auth.User;
import de.solnotor.bpc.api.auth.UserSession;
import de.solnotor.bpc.api.auth.jaas.BpcCallbackHandler;
import de.solnotor.bpc.api.identityManagement.IdentityManager;
import de.solnotor.bpc.core.auth.OrganisationFactory;
import de.solnotor.bpc.core.auth.RightFactory;
import de.solnotor.bpc.core.auth.RolesFactory;
import de.solnotor.bpc.util.UUIDGenerator;

import java.security.Principal;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import javax.security.auth.login.LoginContext;
import javax.security.auth.login.LoginException;

import org.apache.karaf.jaas.boot.principal.GroupPrincipal;
import org.apache.karaf.jaas.boot.principal.RolePrincipal;
import org.apache.karaf.jaas.boot.principal.UserPrincipal;
import org.apache.karaf.jaas.modules.BackingEngine;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * The session of a JAAS login: the subject's user, group, role and right principals, the user's
 * names from the backing engine, and the callback handler to log in again with.
 */
public class JaasSession implements UserSession {

    private static final Logger LOGGER = LogManager.getLogger(JaasSession.class);

    private final String sessionId = UUIDGenerator.randomUUID();
    private final LoginContext loginContext;
    private final BpcCallbackHandler bpcCallbackHandler;
    private final Date expirationDate;
    private final String loginName;
    private final User user;
    /**
     * Returned as is by getSensitiveCustomData, so callers write into it directly; the plain
     * HashMap is not synchronised.
     */
    private final Map<String, Object> sensitiveCustomData = new HashMap<>();

    public JaasSession(LoginContext loginContext, BpcCallbackHandler bpcCallbackHandler, BackingEngine backingEngine, int sessionExpirationInMinutes) {
        this.loginContext = loginContext;
        this.bpcCallbackHandler = bpcCallbackHandler;
        // Expiry is counted from construction, e.g. 30 minutes gives now + 1,800,000 ms; a zero or
        // negative value yields a date that is already past.
        this.expirationDate = new Date(System.currentTimeMillis() + TimeUnit.MINUTES.toMillis(sessionExpirationInMinutes));
        // Takes the first UserPrincipal of the subject, falling back to the handler's username
        // when the login module added none; the LinkedHashSet keeps the subject's order, so
        // "first" is the subject's first.
        this.loginName = principalNames(UserPrincipal.class).stream().findFirst().orElse(bpcCallbackHandler.getUsername());
        User engineUser = null;
        try {
            // An engine that is also an IdentityManager is asked through its own getUser with this
            // session; any other engine goes through BackingEngineDataConverter.
            engineUser = backingEngine instanceof IdentityManager identityManager
                    ? identityManager.getUser(this, null, loginName)
                    : BackingEngineDataConverter.getUser(backingEngine, loginName);
        } catch (Exception ex) {
            // A failed lookup does not fail the session: user stays null, and the name and email
            // getters then return null.
            LOGGER.warn("The user '{}' could not be read from the backing engine.", loginName, ex);
        }
        this.user = engineUser;
    }

    public BpcCallbackHandler getBpcCallbackHandler() {
        return bpcCallbackHandler;
    }

    @Override
    public String getSessionId() {
        return sessionId;
    }

    @Override
    public String getLoginName() {
        return loginName;
    }

    @Override
    public String getFirstName() {
        return user == null ? null : user.getFirstName();
    }

    @Override
    public String getLastName() {
        return user == null ? null : user.getLastName();
    }

    @Override
    public String getEmail() {
        return user == null ? null : user.getEmail();
    }

    @Override
    public Date getExpirationDate() {
        return expirationDate;
    }

    @Override
    public Set<Organisation> getOrganisations() {
        return OrganisationFactory.getOrganisations(principalNames(GroupPrincipal.class));
    }

    @Override
    public Set<Role> getRoles() {
        return RolesFactory.getRoles(principalNames(RolePrincipal.class));
    }

    @Override
    public Set<Right> getRights() {
        return RightFactory.getRights(principalNames(RightPrincipal.class));
    }

    @Override
    public Map<String, Object> getSensitiveCustomData() {
        return sensitiveCustomData;
    }

    @Override
    public void destroy() {
        try {
            // Lets the login modules remove their principals from the subject; a failure is only
            // logged, so destroy never throws.
            loginContext.logout();
        } catch (LoginException ex) {
            LOGGER.warn("The logout of the session of '{}' failed.", loginName, ex);
        }
    }

    /**
     * Reads the subject at call time, so principals added or removed by later commits or logouts
     * are reflected; names are deduplicated in subject order.
     */
    private Set<String> principalNames(Class<? extends Principal> principalClass) {
        Set<String> names = new LinkedHashSet<>();
        loginContext.getSubject().getPrincipals(principalClass).forEach(principal -> names.add(principal.getName()));
        return names;
    }

    @Override
    public String toString() {
        return "JaasSession[" + loginName + "]";
    }
}
