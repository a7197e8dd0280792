/*
 * Reads the identity provider's settings out of a name-to-setting map and returns them typed. When
 * a setting is missing, the numeric and boolean getters fall back to fixed defaults and the others
 * return null. PasswordValidatorImpl reads its minimum length from here on each check.
 */
package de.solnotor.bpc.core.auth;

import de.solnotor.bpc.api.Setting;

import java.util.Map;

/**
 * The settings of the {@code identity_provider} backend connection, read by name.
 */
public class IdentityProviderConfiguration {

    /**
     * Setting names as stored; the getters look them up in the map by exactly these strings.
     */
    public static final String IDENTITY_PROVIDER = "identityProvider";
    public static final String SESSION_EXPIRATION_MINUTES = "identityProvider_sessionExpirationMinutes";
    public static final String MAPPINGS = "identityProvider_mappings";
    public static final String JDBC_DATA_SOURCE = "identityProvider_jdbc_dataSource";
    public static final String PASSWORD_MIN_LENGTH = "identityProvider_passwordMinLength";
    public static final String HEALTH_CHECK_URL = "identityProvider_healthCheckUrl";
    public static final String OIDC_METADATA_DISCOVERY_URI = "identityProvider_oidc_metadataDiscoveryUri";
    public static final String OIDC_CLIENT_ID = "identityProvider_oidc_clientId";
    public static final String OIDC_CLIENT_SECRET = "identityProvider_oidc_clientSecret";
    public static final String OIDC_POST_AUTHENTICATION_REDIRECT_URI = "identityProvider_oidc_postAuthenticationRedirectUri";
    public static final String OIDC_POST_LOGOUT_REDIRECT_URI = "identityProvider_oidc_postLogoutRedirectUri";
    public static final String OIDC_PKCE_METHOD = "identityProvider_oidc_pkceMethod";
    public static final String KEYCLOAK_SHOW_ONLY_BPC_GROUPS = "identityProvider_keycloak_showOnlyBpcGroups";
    public static final String KEYCLOAK_ADD_ROLES_AS_REALM_ROLES = "identityProvider_keycloak_addRolesAsRealmRoles";

    /**
     * Held as passed in and not copied, so changes to that map show in later getter calls.
     */
    private final Map<String, Setting> settings;

    public IdentityProviderConfiguration(Map<String, Setting> settings) {
        this.settings = settings;
    }

    /**
     * The kind of identity provider: karaf, jdbc, keycloak or oidc.
     */
    public String getIdentityProvider() {
        return getString(IDENTITY_PROVIDER);
    }

    public int getSessionExpirationInMinutes() {
        Setting setting = settings.get(SESSION_EXPIRATION_MINUTES);
        // A missing setting gives 30, and 30 is also handed to asInt as its fallback.
        return setting == null ? 30 : setting.getSettingValue().asInt(30);
    }

    public String getJdbcDataSource() {
        return getString(JDBC_DATA_SOURCE);
    }

    public int getPasswordMinLength() {
        Setting setting = settings.get(PASSWORD_MIN_LENGTH);
        // 8 when the setting is missing, and 8 is asInt's fallback too; PasswordValidatorImpl
        // compares password lengths against this.
        return setting == null ? 8 : setting.getSettingValue().asInt(8);
    }

    /**
     * One discovery URI, or a list of them.
     */
    public Object getOidcMetadataDiscoveryUri() {
        Setting setting = settings.get(OIDC_METADATA_DISCOVERY_URI);
        // Returns the raw value unconverted, so a list stays a list and the caller tells it apart
        // from a single URI.
        return setting == null ? null : setting.getValue();
    }

    /**
     * The mappings, or null when there is no such setting.
     */
    public IdentityProviderMappings getIdentityProviderMappings() {
        Setting setting = settings.get(MAPPINGS);
        return setting == null ? null : new IdentityProviderMappings(setting);
    }

    /**
     * The URL that answers 200 while the identity provider is healthy; empty or null when none is set.
     */
    public String getIdentityProviderHealthCheckUrl() {
        return getString(HEALTH_CHECK_URL);
    }

    public String getOidcClientId() {
        return getString(OIDC_CLIENT_ID);
    }

    public String getOidcClientSecret() {
        return getString(OIDC_CLIENT_SECRET);
    }

    public Object getOidcPostAuthenticationRedirectUri() {
        return getValue(OIDC_POST_AUTHENTICATION_REDIRECT_URI);
    }

    public Object getOidcPostLogoutRedirectUri() {
        return getValue(OIDC_POST_LOGOUT_REDIRECT_URI);
    }

    /**
     * none, plain or S256; empty means none.
     */
    public String getOidcPkceMethod() {
        return getString(OIDC_PKCE_METHOD);
    }

    /**
     * Keycloak: only groups with the attribute bpcgroup=true, with their subgroups, are organisations.
     */
    public boolean isShowOnlyBpcGroupsEnabled() {
        Setting setting = settings.get(KEYCLOAK_SHOW_ONLY_BPC_GROUPS);
        // Off unless set: a missing setting gives false, and false is also asBoolean's fallback.
        return setting != null && setting.getSettingValue().asBoolean(false);
    }

    /**
     * Keycloak: new roles are realm roles, else client roles of the client.
     */
    public boolean isAddRolesAsRealmRolesEnabled() {
        Setting setting = settings.get(KEYCLOAK_ADD_ROLES_AS_REALM_ROLES);
        // On unless set: a missing setting gives true, unlike the Keycloak flag above.
        return setting == null || setting.getSettingValue().asBoolean(true);
    }

    private Object getValue(String name) {
        Setting setting = settings.get(name);
        return setting == null ? null : setting.getValue();
    }

    private String getString(String name) {
        Setting setting = settings.get(name);
        // Null for a missing setting, and null is also asString's fallback, so callers must handle
        // null.
        return setting == null ? null : setting.getSettingValue().asString(null);
    }
}
