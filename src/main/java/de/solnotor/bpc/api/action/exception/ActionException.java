/*
 * Carries an error code, a message key and its parameters, with or without the causing throwable.
 * All of them go to SystemException unchanged, and the constructor chosen decides which of params
 * and cause are set.
 */
package de.solnotor.bpc.api.action.exception;

import de.solnotor.bpc.api.SystemException;
import de.solnotor.bpc.api.exception.ErrorCode;

import java.util.Map;

/**
 * An action could not be run or its target's answer could not be read.
 */
public class ActionException extends SystemException {

    public ActionException(ErrorCode errorCode, String messageKey, Map<String, Object> params) {
        super(errorCode, messageKey, params);
    }

    public ActionException(ErrorCode errorCode, String messageKey, Throwable cause) {
        super(errorCode, messageKey, cause);
    }

    public ActionException(ErrorCode errorCode, String messageKey, Map<String, Object> params, Throwable cause) {
        super(errorCode, messageKey, params, cause);
    }
}
