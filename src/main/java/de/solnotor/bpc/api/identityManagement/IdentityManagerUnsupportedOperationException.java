/*
 * Fixes the error code to the unsupported-operation code, so a provider only passes a message key
 * and, if there is one, a cause.
 */
package de.solnotor.bpc.api.identityManagement;

import de.solnotor.bpc.core.exception.CoreErrorCode;

/**
 * The identity provider can't do the operation.
 */
public class IdentityManagerUnsupportedOperationException extends IdentityManagerException {

    public IdentityManagerUnsupportedOperationException(String messageKey) {
        super(CoreErrorCode.IDENTITY_PROVIDER_UNSUPPORTED_OPERATION, messageKey);
    }

    /**
     * Keeps the underlying failure as the cause.
     */
    public IdentityManagerUnsupportedOperationException(String messageKey, Throwable cause) {
        super(CoreErrorCode.IDENTITY_PROVIDER_UNSUPPORTED_OPERATION, messageKey, cause);
    }
}
