/*
 * Built only from an error code and a message key, with no parameters and no cause.
 */
package de.solnotor.bpc.api.exception;

import de.solnotor.bpc.api.SystemException;

/**
 * No backing engine belongs to the login module of the identity provider.
 */
public class BackingEngineNotFoundException extends SystemException {

    public BackingEngineNotFoundException(ErrorCode errorCode, String messageKey) {
        super(errorCode, messageKey);
    }
}
