/*
 * Wraps a storage failure with the storage kind and the operation that failed, so the message
 * says, for example, that an UPLOAD on AWS_S3 failed.
 */
package de.solnotor.bpc.api.filestorage.exception;

import de.solnotor.bpc.api.SystemException;
import de.solnotor.bpc.api.exception.BpcErrorCode;
import de.solnotor.bpc.api.filestorage.exception.enums.FileStorageOperation;
import de.solnotor.bpc.api.filestorage.exception.enums.FileStorageTypes;

import java.util.Map;

/**
 * An operation on the object storage of a file storage connection failed.
 */
public class FileStoreConnectionException extends SystemException {

    public FileStoreConnectionException(Throwable cause, FileStorageTypes storageType, FileStorageOperation operation) {
        // operation and storageType must be non-null because Map.of rejects null values; the
        // cause's message goes through String.valueOf for the same reason.
        super(BpcErrorCode.FILE_STORAGE_INTERNAL_ERROR, "The operation ${operation} on the file storage of type ${storageType} failed: ${cause}",
                Map.of("operation", operation, "storageType", storageType, "cause", String.valueOf(cause.getMessage())), cause);
    }
}
