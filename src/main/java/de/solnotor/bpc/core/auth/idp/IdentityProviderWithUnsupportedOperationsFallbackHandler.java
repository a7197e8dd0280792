/*
 * Property pair through which an identity provider receives, after construction, the fallback
 * handler it consults for what it cannot supply; OidcIdentityProvider checks it for null before
 * use.
 */
package de.solnotor.bpc.core.auth.idp;

import de.solnotor.bpc.core.auth.UnsupportedIdentityProviderOperationsFallbackHandler;

/**
 * An identity provider that keeps what it can't hold itself through a fallback handler.
 */
public interface IdentityProviderWithUnsupportedOperationsFallbackHandler {

    UnsupportedIdentityProviderOperationsFallbackHandler getUnsupportedIdentityProviderOperationsFallbackHandler();

    void setUnsupportedIdentityProviderOperationsFallbackHandler(UnsupportedIdentityProviderOperationsFallbackHandler unsupportedIdentityProviderOperationsFallbackHandler);
}
