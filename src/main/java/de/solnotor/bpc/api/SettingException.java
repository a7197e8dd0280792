/*
 * Passes an error code, message template, placeholder values and cause straight to
 * SystemException.
 */
package de.solnotor.bpc.api;

import de.solnotor.bpc.api.exception.ErrorCode;

import java.util.Map;

/**
 * A setting could not be stored; the cause tells why, a ValidationException when a validator refused it.
 */
public class SettingException extends SystemException {

    public SettingException(ErrorCode errorCode, String messageKey, Map<String, Object> params, Throwable cause) {
        super(errorCode, messageKey, params, cause);
    }
}
