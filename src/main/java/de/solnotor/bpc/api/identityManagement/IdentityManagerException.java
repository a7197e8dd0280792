/*
 * Base error of IdentityManager calls, carrying an error code and a message key, optionally with
 * placeholder values and a cause.
 */
package de.solnotor.bpc.api.identityManagement;

import de.solnotor.bpc.api.SystemException;
import de.solnotor.bpc.api.exception.ErrorCode;

import java.util.Map;

public class IdentityManagerException extends SystemException {

    /**
     * The four constructors pass their arguments unchanged to SystemException and cover every mix
     * of parameter map and cause.
     */
    public IdentityManagerException(ErrorCode errorCode, String messageKey) {
        super(errorCode, messageKey);
    }

    public IdentityManagerException(ErrorCode errorCode, String messageKey, Throwable cause) {
        super(errorCode, messageKey, cause);
    }

    public IdentityManagerException(ErrorCode errorCode, String messageKey, Map<String, Object> params) {
        super(errorCode, messageKey, params);
    }

    public IdentityManagerException(ErrorCode errorCode, String messageKey, Map<String, Object> params, Throwable cause) {
        super(errorCode, messageKey, params, cause);
    }
}
