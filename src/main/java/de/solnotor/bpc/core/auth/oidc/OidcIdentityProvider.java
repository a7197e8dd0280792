/*
 * Implements the IdentityProvider contract over an OpenID Connect provider. Logins, from password
 * form fields or an authorization code, go to the token endpoint through _fetchAccessToken, and
 * createUserSession validates the ID token, derives roles and organisations from the claims,
 * stores the tokens in the session's sensitive data and registers the session by id in an
 * in-memory map. checkSession and requestUserSession look sessions up in that map and refresh
 * access tokens that are about to expire, while logout and updateSession remove them. Provider
 * metadata is cached per discovery URI and ID token validators per issuer.
 */
package de.solnotor.bpc.core.auth.oidc;

import com.nimbusds.jose.JWSAlgorithm;
import com.nimbusds.jwt.JWT;
import com.nimbusds.jwt.JWTClaimsSet;
import com.nimbusds.jwt.SignedJWT;
import com.nimbusds.oauth2.sdk.AuthorizationCode;
import com.nimbusds.oauth2.sdk.AuthorizationCodeGrant;
import com.nimbusds.oauth2.sdk.AuthorizationGrant;
import com.nimbusds.oauth2.sdk.RefreshTokenGrant;
import com.nimbusds.oauth2.sdk.ResourceOwnerPasswordCredentialsGrant;
import com.nimbusds.oauth2.sdk.Scope;
import com.nimbusds.oauth2.sdk.TokenRequest;
import com.nimbusds.oauth2.sdk.TokenResponse;
import com.nimbusds.oauth2.sdk.auth.ClientSecretBasic;
import com.nimbusds.oauth2.sdk.auth.Secret;
import com.nimbusds.oauth2.sdk.http.HTTPRequest;
import com.nimbusds.oauth2.sdk.http.HTTPResponse;
import com.nimbusds.oauth2.sdk.id.ClientID;
import com.nimbusds.oauth2.sdk.pkce.CodeVerifier;
import com.nimbusds.oauth2.sdk.token.AccessToken;
import com.nimbusds.oauth2.sdk.token.RefreshToken;
import com.nimbusds.openid.connect.sdk.LogoutRequest;
import com.nimbusds.openid.connect.sdk.OIDCTokenResponse;
import com.nimbusds.openid.connect.sdk.OIDCTokenResponseParser;
import com.nimbusds.openid.connect.sdk.op.OIDCProviderMetadata;
import com.nimbusds.openid.connect.sdk.validators.IDTokenValidator;

import de.solnotor.bpc.api.BpcServicesTracker;
import de.solnotor.bpc.api.CoreBundleConfiguration;
import de.solnotor.bpc.api.ModuleManager;
import de.solnotor.bpc.api.auth.Organisation;
import de.solnotor.bpc.api.auth.Right;
import de.solnotor.bpc.api.auth.Role;
import de.solnotor.bpc.api.auth.UserSession;
import de.solnotor.bpc.api.auth.idp.IdentityProvider;
import de.solnotor.bpc.api.auth.idp.UserSessionRequest;
import de.solnotor.bpc.api.auth.jaas.BpcCallbackHandler;
import de.solnotor.bpc.api.exception.IdentityProviderException;
import de.solnotor.bpc.core.auth.IdentityProviderConfiguration;
import de.solnotor.bpc.core.auth.OrganisationFactory;
import de.solnotor.bpc.core.auth.RolesFactory;
import de.solnotor.bpc.core.auth.UnsupportedIdentityProviderOperationsFallbackHandler;
import de.solnotor.bpc.core.auth.idp.HttpUserSessionRequest;
import de.solnotor.bpc.core.auth.idp.IdentityProviderWithUnsupportedOperationsFallbackHandler;
import de.solnotor.bpc.core.exception.CoreErrorCode;
import de.solnotor.bpc.util.MapUtil;
import de.solnotor.bpc.util.StringUtil;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import javax.security.auth.callback.Callback;
import javax.security.auth.callback.PasswordCallback;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.osgi.framework.BundleContext;

/**
 * Identity provider over OpenID Connect: logs users in at the provider's token endpoint (password
 * grant, or an authorization code with its PKCE verifier), builds sessions from the tokens with the ID
 * token checked against the provider's keys, refreshes them and ends them at the provider.
 */
public class OidcIdentityProvider implements IdentityProvider, IdentityProviderWithUnsupportedOperationsFallbackHandler {

    private static final Logger LOGGER = LogManager.getLogger(OidcIdentityProvider.class);

    public static final String CONFIG_KEY = "oidc";

    /**
     * Keys of the tokens in the session's sensitive custom data; package-visible so other classes
     * of this package can read the tokens.
     */
    static final String ACCESS_TOKEN = "oidc.accessToken";
    static final String ID_TOKEN = "oidc.idToken";
    static final String REFRESH_TOKEN = "oidc.refreshToken";
    /**
     * Epoch milliseconds as a Long, set only when the access token states a positive lifetime;
     * without it no refresh is ever attempted.
     */
    private static final String ACCESS_TOKEN_EXPIRES_AT = "oidc.accessTokenExpiresAt";
    private static final String NO_FRONTEND_ROLE = "bpcNoFrontend";
    /**
     * An access token that expires within this time is refreshed before it is used.
     */
    private static final long ACCESS_TOKEN_MIN_VALIDITY_MILLIS = TimeUnit.SECONDS.toMillis(10);

    protected final ProviderMetadata providerMetadata;
    protected final BpcServicesTracker<ModuleManager> moduleManagerTracker;
    /**
     * Null until set through the setter; createUserSession consults it only when present.
     */
    protected UnsupportedIdentityProviderOperationsFallbackHandler unsupportedIdentityProviderOperationsFallbackHandler;

    private final BpcServicesTracker<CoreBundleConfiguration> coreBundleConfigurationTracker;
    private final ClientID clientId;
    private final Secret clientSecret;
    private final OidcUri postAuthenticationRedirectUri;
    private final OidcUri postLogoutRedirectUri;
    private final String pkceMethod;
    private final int sessionExpirationMinutes;
    /**
     * All live sessions by session id; a session absent here is treated as ended by checkSession,
     * logout and updateSession.
     */
    private final Map<String, OidcUserSession> sessions = new ConcurrentHashMap<>();
    /**
     * Validators cached by issuer value, so the JWK set URL of the first metadata seen with that
     * issuer is used for all later validations.
     */
    private final Map<String, IDTokenValidator> idTokenValidators = new ConcurrentHashMap<>();

    public OidcIdentityProvider(BundleContext bundleContext, IdentityProviderConfiguration config, int sessionExpirationMinutes) throws URISyntaxException, IdentityProviderException, IllegalArgumentException {
        // Validates before any field is set, so a bad configuration fails with
        // IllegalArgumentException before the trackers are opened.
        checkOidcConfiguration(config);
        this.providerMetadata = new ProviderMetadata(new OidcUri(config.getOidcMetadataDiscoveryUri()));
        this.moduleManagerTracker = new BpcServicesTracker<>(bundleContext, ModuleManager.class);
        this.coreBundleConfigurationTracker = new BpcServicesTracker<>(bundleContext, CoreBundleConfiguration.class);
        this.clientId = new ClientID(config.getOidcClientId());
        // A null and an empty configured secret both become the same empty secret.
        this.clientSecret = new Secret(StringUtil.isNullOrEmpty(config.getOidcClientSecret()) ? "" : config.getOidcClientSecret());
        this.postAuthenticationRedirectUri = new OidcUri(config.getOidcPostAuthenticationRedirectUri());
        this.postLogoutRedirectUri = new OidcUri(config.getOidcPostLogoutRedirectUri());
        // May be null, empty or "none", and in those cases requestUserSession sends no PKCE
        // verifier.
        this.pkceMethod = config.getOidcPkceMethod();
        this.sessionExpirationMinutes = sessionExpirationMinutes;
    }

    /**
     * Refuses a configuration without a client id or without a discovery URI.
     */
    public static void checkOidcConfiguration(IdentityProviderConfiguration config) throws URISyntaxException {
        if (StringUtil.isNullOrEmpty(config.getOidcClientId())) {
            throw new IllegalArgumentException("No OIDC client id is given.");
        }
        // OidcUri may hold several discovery URIs; at least one must be present.
        if (new OidcUri(config.getOidcMetadataDiscoveryUri()).getURIs().isEmpty()) {
            throw new IllegalArgumentException("No OIDC metadata discovery URI is given.");
        }
    }

    @Override
    public UnsupportedIdentityProviderOperationsFallbackHandler getUnsupportedIdentityProviderOperationsFallbackHandler() {
        return unsupportedIdentityProviderOperationsFallbackHandler;
    }

    @Override
    public void setUnsupportedIdentityProviderOperationsFallbackHandler(UnsupportedIdentityProviderOperationsFallbackHandler handler) {
        this.unsupportedIdentityProviderOperationsFallbackHandler = handler;
    }

    @Override
    public void destroy() {
        // Ends every session locally only, without the provider's end-session endpoint that logout
        // calls.
        sessions.values().forEach(UserSession::destroy);
        sessions.clear();
        BpcServicesTracker.stopAll(this);
    }

    @Override
    public boolean isOwner(UserSession userSession) {
        // Ownership is by type only: any OidcUserSession counts, even one not in this provider's
        // session map.
        return userSession instanceof OidcUserSession;
    }

    /**
     * The session while it is known and not expired, with its access token refreshed when it is about
     * to expire; null when the session is unknown, expired or ended at the provider.
     */
    @Override
    public UserSession checkSession(UserSession userSession, long sessionCheckIntervalInSeconds) {
        return userSession == null ? null : checkSession(userSession.getSessionId());
    }

    private UserSession checkSession(String sessionId) {
        OidcUserSession session = sessionId == null ? null : sessions.get(sessionId);
        if (session == null) {
            return null;
        }
        // An expired session is dropped from the map but neither logged out at the provider nor
        // destroyed.
        if (session.getExpirationDate().before(new Date())) {
            sessions.remove(sessionId);
            return null;
        }
        try {
            // Any refresh failure, including a missing refresh token, is treated as a logout at
            // the provider and removes the session.
            refreshTokensWithFocusOnExpiredAccessToken(session);
            return session;
        } catch (IdentityProviderException ex) {
            LOGGER.info("The session of '{}' ended at the identity provider.", session.getLoginName());
            sessions.remove(sessionId);
            return null;
        }
    }

    @Override
    public UserSession login(String tenant, String username, String password) throws IdentityProviderException {
        // Password logins use the metadata chosen for a null request URL.
        OIDCProviderMetadata metadata = providerMetadata.getOIDCProviderMetadataForRequestUrl(null);
        return login(new ResourceOwnerPasswordCredentialsGrant(username, new Secret(password)), metadata);
    }

    @Override
    public UserSession login(BpcCallbackHandler bpcCallbackHandler) throws IdentityProviderException {
        // Only the password is asked from the handler; username and tenant come from its getters,
        // and a missing password is sent as an empty one.
        PasswordCallback passwordCallback = new PasswordCallback("password", false);
        try {
            bpcCallbackHandler.handle(new Callback[] {passwordCallback});
        } catch (Exception ex) {
            throw new IdentityProviderException(CoreErrorCode.AUTHENTICATION_LOGIN_FAILED, "CORE_ERROR_IDENTITY_PROVIDER_LOGIN_FAILED", ex);
        }
        char[] password = passwordCallback.getPassword();
        return login(bpcCallbackHandler.getTenant(), bpcCallbackHandler.getUsername(), password == null ? "" : new String(password));
    }

    /**
     * A session from the grant; a user with the role bpcNoFrontend is refused and logged out again.
     */
    private UserSession login(AuthorizationGrant grant, OIDCProviderMetadata metadata) throws IdentityProviderException {
        UserSession session = createUserSession(_fetchAccessToken(grant, metadata), metadata);
        // The session is already registered in the map at this point, so it must be logged out
        // rather than just dropped.
        if (session.hasRole(NO_FRONTEND_ROLE)) {
            LOGGER.warn("Login denied because user has role {}", NO_FRONTEND_ROLE);
            logout(session.getSessionId());
            throw new IdentityProviderException(CoreErrorCode.AUTHENTICATION_ROLE_CHECK_FAILED,
                    "CORE_ERROR_IDENTITY_PROVIDER_LOGIN_FAILED_USER_HAS_ROLE", MapUtil.mapOf("role", NO_FRONTEND_ROLE));
        }
        return session;
    }

    /**
     * OIDC knows no tenants: the new session holds the same user's refreshed tokens, and the old one
     * ends here but not at the provider.
     */
    @Override
    public UserSession updateSession(UserSession oldSession, String newTenant) throws IdentityProviderException {
        // The old session must be an OidcUserSession still in the map; since it is removed first,
        // a second call with the same session fails.
        if (!(oldSession instanceof OidcUserSession oidcSession) || sessions.remove(oldSession.getSessionId()) == null) {
            throw new IdentityProviderException(CoreErrorCode.AUTHENTICATION_UNAUTHORIZED, "CORE_ERROR_IDENTITY_PROVIDER_LOGIN_FAILED");
        }
        RefreshToken refreshToken = (RefreshToken) oidcSession.getSensitiveCustomData().get(REFRESH_TOKEN);
        // The new session is built from scratch from the refreshed tokens, so roles, organisations
        // and expiry are computed again.
        return createUserSession(_fetchAccessToken(new RefreshTokenGrant(refreshToken), oidcSession.getProviderMetadata()), oidcSession.getProviderMetadata());
    }

    /**
     * Ends the session here and at the provider's end-session endpoint.
     */
    @Override
    public void logout(String sessionId) {
        // Removing first makes logout idempotent: a second call with the same id finds nothing and
        // returns.
        OidcUserSession session = sessionId == null ? null : sessions.remove(sessionId);
        if (session == null) {
            return;
        }
        URI endSessionEndpoint = session.getProviderMetadata().getEndSessionEndpointURI();
        // The provider is called only when it advertises an end-session endpoint and an ID token
        // is stored, because the logout request is built with that token as hint.
        if (endSessionEndpoint != null && session.getSensitiveCustomData().get(ID_TOKEN) instanceof JWT idToken) {
            try {
                URI logoutUri = new LogoutRequest(endSessionEndpoint, idToken, postLogoutRedirectUri.getURIForRequestUrl(null), null).toURI();
                HTTPRequest request = new HTTPRequest(HTTPRequest.Method.GET, logoutUri);
                // Redirects are not followed, so the answer of the end-session endpoint itself
                // ends the call.
                request.setFollowRedirects(false);
                request.send();
            } catch (Exception ex) {
                LOGGER.warn("The session of '{}' could not be ended at the identity provider.", session.getLoginName(), ex);
            }
        }
        session.destroy();
    }

    /**
     * Users change their passwords at the provider.
     */
    @Override
    public boolean canUpdateUserPasswords() {
        return false;
    }

    @Override
    public void updateUserPassword(String userName, String oldPassword, String newPassword) throws IdentityProviderException {
        throw new IdentityProviderException(CoreErrorCode.IDENTITY_PROVIDER_UNSUPPORTED_OPERATION, "CORE_ERROR_IDENTITY_PROVIDER_UPDATE_USER_PASSWORD_UNSUPPORTED");
    }

    /**
     * The session of the cookie; else a login with the parameters username and password; else a login
     * with the authorization code of the parameter code (and the PKCE verifier of code_verifier when a
     * PKCE method is configured), redirected to the post-authentication URI; else null.
     */
    @Override
    public UserSession requestUserSession(UserSessionRequest userSessionRequest) throws IdentityProviderException {
        // Any other implementation fails with IllegalArgumentException, not with an
        // IdentityProviderException.
        if (!(userSessionRequest instanceof HttpUserSessionRequest request)) {
            throw new IllegalArgumentException("only support HttpUserSessionRequest");
        }
        UserSession session;
        try {
            // The cookie named in the core bundle configuration holds the session id; a missing
            // configuration service or any other failure here is reported as a configuration
            // error.
            session = checkSession(request.getCookieValue(coreBundleConfigurationTracker.getService().getCookieName()));
        } catch (Exception ex) {
            throw new IdentityProviderException(CoreErrorCode.IDENTITY_PROVIDER_CONFIG, "CORE_ERROR_IDENTITY_PROVIDER_LOGIN_FAILED", ex);
        }
        if (session != null) {
            return session;
        }
        String username = request.getFormParam("username");
        String password = request.getFormParam("password");
        // Form credentials win over an authorization code when both are sent; a missing tenantname
        // parameter passes null as tenant.
        if (username != null && password != null) {
            return login(request.getFormParam("tenantname"), username, password);
        }
        String code = request.getFormParam("code");
        if (code != null) {
            String verifier = request.getFormParam("code_verifier");
            // A verifier is built only when a PKCE method other than "none" is configured and the
            // request carries code_verifier, e.g. method S256 with the parameter yields a
            // verifier, while method none, or no parameter, yields null.
            CodeVerifier codeVerifier = StringUtil.isNullOrEmpty(pkceMethod) || "none".equals(pkceMethod) || verifier == null ? null : new CodeVerifier(verifier);
            // The token endpoint compares this redirect URI with the one of the authorization
            // request, as OAuth 2.0 requires.
            return login(new AuthorizationCodeGrant(new AuthorizationCode(code), postAuthenticationRedirectUri.getURIForRequestUrl(null), codeVerifier),
                    providerMetadata.getOIDCProviderMetadataForRequestUrl(null));
        }
        // No cookie session, no credentials and no code: the caller gets null, not an error.
        return null;
    }

    /**
     * Sends the grant to the provider's token endpoint with the client's credentials.
     */
    protected OIDCTokenResponse _fetchAccessToken(AuthorizationGrant grant, OIDCProviderMetadata metadata) throws IdentityProviderException {
        try {
            // Client authentication is HTTP Basic with the client id and secret, and the scope is
            // always openid.
            TokenRequest tokenRequest = new TokenRequest(metadata.getTokenEndpointURI(), new ClientSecretBasic(clientId, clientSecret), grant, new Scope("openid"));
            TokenResponse response = OIDCTokenResponseParser.parse(tokenRequest.toHTTPRequest().send());
            if (!response.indicatesSuccess()) {
                LOGGER.warn("The token request failed: {}", response.toErrorResponse().getErrorObject());
                throw new IdentityProviderException(CoreErrorCode.AUTHENTICATION_LOGIN_FAILED, "CORE_ERROR_IDENTITY_PROVIDER_LOGIN_FAILED");
            }
            // The OIDC parser yields an OIDCTokenResponse for successful answers, so the cast
            // holds for a token response from the provider.
            return (OIDCTokenResponse) response.toSuccessResponse();
        } catch (IdentityProviderException ex) {
            throw ex;
        } catch (Exception ex) {
            throw new IdentityProviderException(CoreErrorCode.IDENTITY_PROVIDER_CONFIG, "CORE_ERROR_IDENTITY_PROVIDER_LOGIN_FAILED", ex);
        }
    }

    /**
     * A session of the user of the tokens, after the ID token is checked against the provider's keys,
     * issuer and this client; its roles are the realm and client roles of the access token, its
     * organisations the groups of the ID token, each with what the mappings add.
     */
    protected UserSession createUserSession(OIDCTokenResponse tokenResponse, OIDCProviderMetadata metadata) throws IdentityProviderException {
        try {
            JWT idToken = tokenResponse.getOIDCTokens().getIDToken();
            if (idToken == null) {
                throw new IllegalArgumentException("The token response holds no ID token.");
            }
            // Checks the signature (RS256 only), issuer, audience and expiry; a null nonce means
            // no nonce is expected.
            JWTClaimsSet idClaims = getIdTokenValidator(metadata).validate(idToken, null).toJWTClaimsSet();
            AccessToken accessToken = tokenResponse.getOIDCTokens().getAccessToken();
            // The access token must be a signed JWT for its role claims to be read; an opaque
            // token fails the parse and with it the login.
            JWTClaimsSet accessClaims = SignedJWT.parse(accessToken.getValue()).getJWTClaimsSet();
            // The login name is preferred_username, else the subject, e.g. a token with sub abc
            // and no preferred_username logs in as abc.
            String loginName = idClaims.getStringClaim("preferred_username") != null ? idClaims.getStringClaim("preferred_username") : idClaims.getSubject();

            // Keycloak-style claims: realm_access.roles plus resource_access.<clientId>.roles,
            // e.g. realm roles [user] and client roles [admin, user] give the set {user, admin}.
            Set<String> roleNames = new HashSet<>(claimStrings(accessClaims.getJSONObjectClaim("realm_access"), "roles"));
            Map<String, Object> resourceAccess = accessClaims.getJSONObjectClaim("resource_access");
            if (resourceAccess != null && resourceAccess.get(clientId.getValue()) instanceof Map<?, ?> clientAccess) {
                roleNames.addAll(claimStrings(clientAccess, "roles"));
            }
            Set<Role> roles = RolesFactory.getRoles(roleNames);
            // Organisations come from the groups claim of the ID token, not of the access token; a
            // missing or non-list claim gives none.
            Set<Organisation> organisations = OrganisationFactory.getOrganisations(new HashSet<>(claimStrings(idClaims.getClaims(), "groups")));
            Set<Right> rights = new HashSet<>();
            // The fallback handler adds roles, organisations and rights by login name; without it
            // the session has no rights at all.
            if (unsupportedIdentityProviderOperationsFallbackHandler != null) {
                roles.addAll(unsupportedIdentityProviderOperationsFallbackHandler.getUserRoles(loginName));
                organisations.addAll(unsupportedIdentityProviderOperationsFallbackHandler.getUserOrganisations(loginName));
                rights.addAll(unsupportedIdentityProviderOperationsFallbackHandler.getUserRights(loginName));
            }

            OidcUserSession session = new OidcUserSession(loginName, idClaims.getStringClaim("given_name"), idClaims.getStringClaim("family_name"),
                    idClaims.getStringClaim("email"), new Date(System.currentTimeMillis() + TimeUnit.MINUTES.toMillis(sessionExpirationMinutes)),
                    organisations, roles, rights, metadata);
            // Tokens are stored before the session is published in the map, so checkSession never
            // sees a session without tokens.
            storeTokens(session, tokenResponse);
            sessions.put(session.getSessionId(), session);
            return session;
        } catch (Exception ex) {
            LOGGER.error("The session could not be created from the tokens.", ex);
            throw new IdentityProviderException(CoreErrorCode.AUTHENTICATION_LOGIN_FAILED, "CORE_ERROR_IDENTITY_PROVIDER_LOGIN_FAILED", ex);
        }
    }

    /**
     * Refreshes the session's tokens with its refresh token when its access token expires within ten
     * seconds.
     */
    protected void refreshTokensWithFocusOnExpiredAccessToken(UserSession userSession) throws IdentityProviderException {
        // Nothing is done for foreign sessions, for tokens without a known expiry, or while more
        // than ten seconds remain, e.g. an expiry at now + 9,000 ms triggers a refresh but one at
        // now + 11,000 ms does not.
        if (!(userSession instanceof OidcUserSession session)
                || !(session.getSensitiveCustomData().get(ACCESS_TOKEN_EXPIRES_AT) instanceof Long expiresAt)
                || expiresAt - System.currentTimeMillis() > ACCESS_TOKEN_MIN_VALIDITY_MILLIS) {
            return;
        }
        if (!(session.getSensitiveCustomData().get(REFRESH_TOKEN) instanceof RefreshToken refreshToken)) {
            throw new IdentityProviderException(CoreErrorCode.AUTHENTICATION_UNAUTHORIZED, "CORE_ERROR_IDENTITY_PROVIDER_LOGIN_FAILED");
        }
        // The new tokens overwrite the old ones in the same session; a response without a new
        // refresh or ID token keeps the previous one.
        storeTokens(session, _fetchAccessToken(new RefreshTokenGrant(refreshToken), session.getProviderMetadata()));
    }

    private void storeTokens(OidcUserSession session, OIDCTokenResponse tokenResponse) {
        AccessToken accessToken = tokenResponse.getOIDCTokens().getAccessToken();
        Map<String, Object> data = session.getSensitiveCustomData();
        data.put(ACCESS_TOKEN, accessToken);
        // The lifetime is in seconds and zero means unknown, in which case the previous expiry
        // time stays; e.g. 300 s gives now + 300,000 ms.
        if (accessToken.getLifetime() > 0) {
            data.put(ACCESS_TOKEN_EXPIRES_AT, System.currentTimeMillis() + TimeUnit.SECONDS.toMillis(accessToken.getLifetime()));
        }
        if (tokenResponse.getOIDCTokens().getIDToken() != null) {
            data.put(ID_TOKEN, tokenResponse.getOIDCTokens().getIDToken());
        }
        if (tokenResponse.getOIDCTokens().getRefreshToken() != null) {
            data.put(REFRESH_TOKEN, tokenResponse.getOIDCTokens().getRefreshToken());
        }
    }

    private IDTokenValidator getIdTokenValidator(OIDCProviderMetadata metadata) throws Exception {
        // Keyed by the issuer string; built on first use with the JWK set URL of this metadata.
        IDTokenValidator validator = idTokenValidators.get(metadata.getIssuer().getValue());
        if (validator == null) {
            validator = new IDTokenValidator(metadata.getIssuer(), clientId, JWSAlgorithm.RS256, metadata.getJWKSetURI().toURL());
            idTokenValidators.put(metadata.getIssuer().getValue(), validator);
        }
        return validator;
    }

    private static List<String> claimStrings(Map<?, ?> claims, String name) {
        List<String> values = new ArrayList<>();
        // Missing or non-list claims yield an empty list; each element is turned into text with
        // String.valueOf.
        if (claims != null && claims.get(name) instanceof List<?> list) {
            list.forEach(value -> values.add(String.valueOf(value)));
        }
        return values;
    }

    /**
     * The discovery documents of the configured discovery URIs, each loaded on first use, and the
     * choice of the URI by request URL.
     */
    public static class ProviderMetadata {

        /**
         * One or more discovery URIs; OidcUri decides from the request URL which one applies.
         */
        private final OidcUri discoveryUris;
        /**
         * Cache of parsed discovery documents, filled on the first successful load; a failed load
         * is not cached and is tried again on the next call.
         */
        private final Map<URI, OIDCProviderMetadata> metadataByUri = new ConcurrentHashMap<>();

        ProviderMetadata(OidcUri discoveryUris) {
            this.discoveryUris = discoveryUris;
        }

        /**
         * The discovery URL for the request URL (any when it is null).
         */
        public String getOidcDiscoveryUrl(String requestUrl) {
            return discoveryUris.getURIForRequestUrl(requestUrl).toString();
        }

        public List<URI> getAllOidcDiscoveryURIs() {
            // A copy, so callers cannot change the configured URI list through it.
            return new ArrayList<>(discoveryUris.getURIs());
        }

        public OIDCProviderMetadata getOIDCProviderMetadataForRequestUrl(String requestUrl) throws IdentityProviderException {
            return getOIDCProviderMetadataForDiscoveryURI(discoveryUris.getURIForRequestUrl(requestUrl));
        }

        public OIDCProviderMetadata getOIDCProviderMetadataForDiscoveryURI(URI discoveryUri) throws IdentityProviderException {
            OIDCProviderMetadata metadata = metadataByUri.get(discoveryUri);
            if (metadata == null) {
                try {
                    HTTPResponse response = new HTTPRequest(HTTPRequest.Method.GET, discoveryUri).send();
                    // Any status other than HTTP 200 counts as a failed load.
                    response.ensureStatusCode(200);
                    metadata = OIDCProviderMetadata.parse(response.getBody());
                } catch (Exception ex) {
                    LOGGER.error("The OIDC discovery document '{}' could not be loaded.", discoveryUri, ex);
                    throw new IdentityProviderException(CoreErrorCode.IDENTITY_PROVIDER_CONFIG, "CORE_ERROR_IDENTITY_PROVIDER_DISCOVERY",
                            MapUtil.mapOf("url", String.valueOf(discoveryUri)));
                }
                metadataByUri.put(discoveryUri, metadata);
            }
            return metadata;
        }
    }
}
