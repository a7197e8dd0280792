/*
 * Common base of the replication job errors, carrying an error code, a message key and optional
 * parameters for that key.
 */
package de.solnotor.bpc.core.replicator;

import de.solnotor.bpc.api.SystemException;
import de.solnotor.bpc.api.exception.ErrorCode;

import java.util.Map;

/**
 * A replication job could not be started or had to be cancelled.
 */
public class ReplicationJobException extends SystemException {

    public ReplicationJobException(ErrorCode errorCode, String messageKey) {
        super(errorCode, messageKey);
    }

    /**
     * The subclasses pass their job id here under the name that their key's ${...} placeholder
     * uses.
     */
    public ReplicationJobException(ErrorCode errorCode, String messageKey, Map<String, Object> params) {
        super(errorCode, messageKey, params);
    }
}
