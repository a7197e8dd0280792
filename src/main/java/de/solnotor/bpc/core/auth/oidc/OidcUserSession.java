/*
 * Holds a logged-in OIDC user's identity, grants and provider metadata as values fixed by the
 * package-private constructor. Next to them sits a mutable map for sensitive data such as tokens.
 * Only that map changes after construction, and destroy empties it while the rest stays readable.
 */
package de.solnotor.bpc.core.auth.oidc;

import com.nimbusds.openid.connect.sdk.op.OIDCProviderMetadata;

import de.solnotor.bpc.api.auth.Organisation;
import de.solnotor.bpc.api.auth.Right;
import de.solnotor.bpc.api.auth.Role;
import de.solnotor.bpc.api.auth.UserSession;
import de.solnotor.bpc.util.UUIDGenerator;

import java.util.Date;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The session of an OIDC login: the user's claims, roles and organisations, and in the sensitive
 * data the tokens ({@code oidc.accessToken}, {@code oidc.idToken}, {@code oidc.refreshToken}).
 */
public class OidcUserSession implements UserSession {

    /**
     * A new random ID per session object, generated here rather than taken from any token.
     */
    private final String sessionId = UUIDGenerator.randomUUID();
    private final String loginName;
    private final String firstName;
    private final String lastName;
    private final String email;
    private final Date expirationDate;
    /**
     * These sets are kept as passed in, not copied, so the caller's later changes show through the
     * getters.
     */
    private final Set<Organisation> organisations;
    private final Set<Role> roles;
    private final Set<Right> rights;
    private final OIDCProviderMetadata providerMetadata;
    /**
     * A ConcurrentHashMap, so several threads can read and write tokens; it rejects null keys and
     * values.
     */
    private final Map<String, Object> sensitiveCustomData = new ConcurrentHashMap<>();

    OidcUserSession(String loginName, String firstName, String lastName, String email, Date expirationDate,
                    Set<Organisation> organisations, Set<Role> roles, Set<Right> rights, OIDCProviderMetadata providerMetadata) {
        this.loginName = loginName;
        this.firstName = firstName;
        this.lastName = lastName;
        this.email = email;
        this.expirationDate = expirationDate;
        this.organisations = organisations;
        this.roles = roles;
        this.rights = rights;
        this.providerMetadata = providerMetadata;
    }

    /**
     * The metadata of the provider that issued the session's tokens.
     */
    OIDCProviderMetadata getProviderMetadata() {
        return providerMetadata;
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
        return firstName;
    }

    @Override
    public String getLastName() {
        return lastName;
    }

    @Override
    public String getEmail() {
        return email;
    }

    @Override
    public Date getExpirationDate() {
        return expirationDate;
    }

    @Override
    public Set<Organisation> getOrganisations() {
        return organisations;
    }

    @Override
    public Set<Role> getRoles() {
        return roles;
    }

    @Override
    public Set<Right> getRights() {
        return rights;
    }

    @Override
    public Map<String, Object> getSensitiveCustomData() {
        return sensitiveCustomData;
    }

    @Override
    public void destroy() {
        // Clears only the sensitive data; names, roles and the other fields remain.
        sensitiveCustomData.clear();
    }

    @Override
    public String toString() {
        // Only the login name is printed, so tokens in the sensitive data never reach logs through
        // toString.
        return "OidcUserSession[" + loginName + "]";
    }
}
