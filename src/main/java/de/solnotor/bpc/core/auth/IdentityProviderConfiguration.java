package de.solnotor.bpc.core.auth;

import de.solnotor.bpc.api.Setting;

import java.util.Map;

/**
 * The settings of the {@code identity_provider} backend connection, read by name.
 */
public class IdentityProviderConfiguration {

    public static final String IDENTITY_PROVIDER = "identityProvider";
    public static final String SESSION_EXPIRATION_MINUTES = "identityProvider_sessionExpirationMinutes";
    public static final String MAPPINGS = "identityProvider_mappings";
    public static final String JDBC_DATA_SOURCE = "identityProvider_jdbc_dataSource";
    public static final String PASSWORD_MIN_LENGTH = "identityProvider_passwordMinLength";
    public static final String OIDC_METADATA_DISCOVERY_URI = "identityProvider_oidc_metadataDiscoveryUri";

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
        return setting == null ? 30 : setting.getSettingValue().asInt(30);
    }

    public String getJdbcDataSource() {
        return getString(JDBC_DATA_SOURCE);
    }

    public int getPasswordMinLength() {
        Setting setting = settings.get(PASSWORD_MIN_LENGTH);
        return setting == null ? 8 : setting.getSettingValue().asInt(8);
    }

    /**
     * One discovery URI, or a list of them.
     */
    public Object getOidcMetadataDiscoveryUri() {
        Setting setting = settings.get(OIDC_METADATA_DISCOVERY_URI);
        return setting == null ? null : setting.getValue();
    }

    /**
     * The mappings, or null when there is no such setting.
     */
    public IdentityProviderMappings getIdentityProviderMappings() {
        Setting setting = settings.get(MAPPINGS);
        return setting == null ? null : new IdentityProviderMappings(setting);
    }

    private String getString(String name) {
        Setting setting = settings.get(name);
        return setting == null ? null : setting.getSettingValue().asString(null);
    }
}
