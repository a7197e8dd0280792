/*
 * Accepts a password only if it is non-null, not blank and at least as long as the configured
 * minimum.
 */
package de.solnotor.bpc.core.auth;

import de.solnotor.bpc.api.auth.idp.PasswordValidator;

/**
 * The password policy of the identity provider settings: a password of at least
 * {@code identityProvider_passwordMinLength} characters that isn't only whitespace.
 */
public class PasswordValidatorImpl implements PasswordValidator {

    private final IdentityProviderConfiguration identityProviderConfiguration;

    public PasswordValidatorImpl(IdentityProviderConfiguration identityProviderConfiguration) {
        this.identityProviderConfiguration = identityProviderConfiguration;
    }

    @Override
    public boolean isValid(String password) {
        // Null and whitespace-only passwords fail before the length check, so "   " fails even
        // with a minimum of 3. The minimum is read on every call, so configuration changes apply
        // at once.
        return password != null && !password.isBlank()
                && password.length() >= identityProviderConfiguration.getPasswordMinLength();
    }
}
