/*
 * Built only from an error code, a message key and its parameters, all passed on to
 * SystemException.
 */
package de.solnotor.bpc.api.exception;

import de.solnotor.bpc.api.SystemException;

import java.util.Map;

/**
 * An error of the log service or of its settings.
 */
public class LogServiceException extends SystemException {

    public LogServiceException(ErrorCode errorCode, String messageKey, Map<String, Object> params) {
        super(errorCode, messageKey, params);
    }
}
