/*
 * Uses OPENSEARCH_INDEX_NOT_FOUND, HTTP 404, and puts the index name into the message's index
 * parameter.
 */
package de.solnotor.bpc.api.exception;

import de.solnotor.bpc.api.SystemException;

import java.util.Map;

public class OpenSearchIndexNotFoundException extends SystemException {

    public OpenSearchIndexNotFoundException(String index) {
        super(BpcErrorCode.OPENSEARCH_INDEX_NOT_FOUND, "The OpenSearch index '${index}' does not exist.",
                Map.of("index", index));
    }
}
