/*
 * Raised as a bad request when no bucket is known for an operation.
 */
package de.solnotor.bpc.api.filestorage.exception;

import de.solnotor.bpc.api.SystemException;
import de.solnotor.bpc.api.exception.BpcErrorCode;

/**
 * Neither the request nor the connection's default names a bucket.
 */
public class FileStoreNoBucketSpecifiedException extends SystemException {

    public FileStoreNoBucketSpecifiedException() {
        // Takes no arguments, so the message has no placeholders to fill.
        super(BpcErrorCode.FILE_STORAGE_BAD_REQUEST, "No bucket is given and the connection has no default bucket.");
    }
}
