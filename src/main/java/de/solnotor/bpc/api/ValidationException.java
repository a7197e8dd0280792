/*
 * Adds no state of its own: each constructor passes its error code, template, placeholder values
 * and cause to SystemException, so a missing params argument ends up as an empty map.
 */
package de.solnotor.bpc.api;

import de.solnotor.bpc.api.exception.ErrorCode;

import java.util.Map;

/**
 * A setting or an input is not valid.
 */
public class ValidationException extends SystemException {

    public ValidationException(ErrorCode errorCode, String messageKey, Map<String, Object> params) {
        super(errorCode, messageKey, params);
    }

    public ValidationException(ErrorCode errorCode, String messageKey, Throwable cause) {
        super(errorCode, messageKey, cause);
    }

    public ValidationException(ErrorCode errorCode, String messageKey, Map<String, Object> params, Throwable cause) {
        super(errorCode, messageKey, params, cause);
    }
}
