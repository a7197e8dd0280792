/*
 * Takes an error code, a message key and its parameters and hands them to SystemException
 * unchanged.
 */
package de.solnotor.bpc.api.exception;

import de.solnotor.bpc.api.SystemException;

import java.util.Map;

/**
 * An index could not be brought to the model version that the program requires.
 */
public class IndexMigrationException extends SystemException {

    public IndexMigrationException(ErrorCode errorCode, String messageKey, Map<String, Object> params) {
        super(errorCode, messageKey, params);
    }
}
