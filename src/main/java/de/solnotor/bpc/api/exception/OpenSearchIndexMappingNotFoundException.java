/*
 * Shares the code OPENSEARCH_INDEX_NOT_FOUND, status 404, with the missing-index case, so only the
 * message text tells the two apart.
 */
package de.solnotor.bpc.api.exception;

import de.solnotor.bpc.api.SystemException;

import java.util.Map;

public class OpenSearchIndexMappingNotFoundException extends SystemException {

    public OpenSearchIndexMappingNotFoundException(String index) {
        super(BpcErrorCode.OPENSEARCH_INDEX_NOT_FOUND, "The OpenSearch index '${index}' has no mapping.",
                Map.of("index", index));
    }
}
