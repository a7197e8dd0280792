/*
 * Wraps an error code and a message key, with or without parameters, for SystemException; no
 * constructor takes a cause.
 */
package de.solnotor.bpc.api.exception;

import de.solnotor.bpc.api.SystemException;

import java.util.Map;

public class HttpProxyException extends SystemException {

    public HttpProxyException(ErrorCode errorCode, String messageKey) {
        super(errorCode, messageKey);
    }

    public HttpProxyException(ErrorCode errorCode, String messageKey, Map<String, Object> params) {
        super(errorCode, messageKey, params);
    }
}
