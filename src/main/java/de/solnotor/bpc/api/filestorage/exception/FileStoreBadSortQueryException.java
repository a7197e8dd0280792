/*
 * Turns a sort parameter that can't be read into a bad-request error that carries the cause's
 * message.
 */
package de.solnotor.bpc.api.filestorage.exception;

import de.solnotor.bpc.api.SystemException;
import de.solnotor.bpc.api.exception.BpcErrorCode;

import java.io.IOException;
import java.util.Map;

/**
 * The sort parameter of a file list request is no valid sort JSON array.
 */
public class FileStoreBadSortQueryException extends SystemException {

    public FileStoreBadSortQueryException(IOException cause) {
        // A null message becomes the text null, since Map.of rejects null values.
        super(BpcErrorCode.FILE_STORAGE_BAD_REQUEST, "The sort parameter is not valid: ${cause}",
                Map.of("cause", String.valueOf(cause.getMessage())), cause);
    }
}
