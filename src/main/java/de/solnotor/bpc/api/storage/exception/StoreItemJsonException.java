/*
 * Thrown when a stored item can't be written as JSON, under FILE_STORAGE_INTERNAL_ERROR with the
 * cause's message filling ${cause}.
 */
package de.solnotor.bpc.api.storage.exception;

import de.solnotor.bpc.api.SystemException;
import de.solnotor.bpc.api.exception.BpcErrorCode;

import java.util.Map;

/**
 * A stored item could not be written as JSON.
 */
public class StoreItemJsonException extends SystemException {

    public StoreItemJsonException(Throwable cause) {
        // String.valueOf turns a null message into "null", since Map.of rejects null values; a
        // null cause throws NullPointerException here.
        super(BpcErrorCode.FILE_STORAGE_INTERNAL_ERROR, "The item could not be written as JSON: ${cause}",
                Map.of("cause", String.valueOf(cause.getMessage())), cause);
    }
}
