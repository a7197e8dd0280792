/*
 * A single check that decides whether a password meets the policy.
 */
package de.solnotor.bpc.api.auth.idp;

/**
 * The password policy of the identity provider.
 */
public interface PasswordValidator {

    boolean isValid(String password);
}
