/*
 * Passes an error code, a message key and its parameters to SystemException; there is no
 * constructor with a cause.
 */
package de.solnotor.bpc.api.exception;

import de.solnotor.bpc.api.SystemException;

import java.util.Map;

/**
 * A warning that a validator hands back to be shown, without refusing the setting.
 */
public class FrontendWarningException extends SystemException {

    public FrontendWarningException(ErrorCode errorCode, String messageKey, Map<String, Object> params) {
        super(errorCode, messageKey, params);
    }
}
