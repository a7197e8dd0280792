/*
 * Always uses OPENSEARCH_ERROR, status 500. The message comes either from the cause's own message
 * or from a key and parameters given by the caller.
 */
package de.solnotor.bpc.api.exception;

import de.solnotor.bpc.api.SystemException;

import java.util.Map;

/**
 * A request to OpenSearch failed.
 */
public class OpenSearchRelatedException extends SystemException {

    public OpenSearchRelatedException(Throwable cause) {
        // String.valueOf turns a null cause message into the text null, which Map.of would
        // otherwise reject.
        super(BpcErrorCode.OPENSEARCH_ERROR, "The request to OpenSearch failed: ${cause}",
                Map.of("cause", String.valueOf(cause.getMessage())), cause);
    }

    public OpenSearchRelatedException(String messageKey, Map<String, Object> params) {
        super(BpcErrorCode.OPENSEARCH_ERROR, messageKey, params);
    }
}
