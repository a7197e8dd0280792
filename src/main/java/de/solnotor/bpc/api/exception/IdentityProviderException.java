/*
 * Thrown by the IdentityProvider methods. Every constructor takes an error code and a message key
 * and adds either a cause or message parameters, never both.
 */
package de.solnotor.bpc.api.exception;

import de.solnotor.bpc.api.SystemException;

import java.util.Map;

public class IdentityProviderException extends SystemException {

    public IdentityProviderException(ErrorCode errorCode, String messageKey) {
        super(errorCode, messageKey);
    }

    public IdentityProviderException(ErrorCode errorCode, String messageKey, Throwable cause) {
        super(errorCode, messageKey, cause);
    }

    public IdentityProviderException(ErrorCode errorCode, String messageKey, Map<String, Object> params) {
        super(errorCode, messageKey, params);
    }
}
