/*
 * Wraps a failure to create an index, giving its name and the cause's message under the internal
 * error code.
 */
package de.solnotor.bpc.api.filestorage.exception;

import de.solnotor.bpc.api.SystemException;
import de.solnotor.bpc.api.exception.BpcErrorCode;

import java.util.Map;

/**
 * The index of the file storage items could not be created.
 */
public class FileStorageIndexPreparationException extends SystemException {

    public FileStorageIndexPreparationException(String indexName, Throwable cause) {
        // String.valueOf keeps a null message out of Map.of, which rejects null values.
        super(BpcErrorCode.FILE_STORAGE_INTERNAL_ERROR, "The index '${indexName}' could not be prepared: ${cause}",
                Map.of("indexName", indexName, "cause", String.valueOf(cause.getMessage())), cause);
    }
}
