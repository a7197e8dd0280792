package de.solnotor.bpc.core.auth.oidc;

import de.solnotor.bpc.core.auth.IdentityProviderConfiguration;

/**
 * The OIDC identity provider. Here only the check of its configuration that the settings
 * validator runs; the login and sessions come with the Keycloak and OIDC identity providers.
 */
public class OidcIdentityProvider {

    /**
     * Throws with a readable message when the configuration can't serve an OIDC login.
     */
    public static void checkOidcConfiguration(IdentityProviderConfiguration configuration) throws Exception {
        new OidcUri(configuration.getOidcMetadataDiscoveryUri());
    }
}
