/*
 * Values fill the ${operation} placeholder of FileStoreConnectionException and name the step that
 * failed.
 */
package de.solnotor.bpc.api.filestorage.exception.enums;

/**
 * The operation on an object storage that failed.
 */
public enum FileStorageOperation {
    ESTABLISH_CONNECTION,
    LIST_BUCKETS,
    LIST_FILES,
    FILE_INFORMATION,
    DOWNLOAD,
    UPLOAD,
    DELETE,
    PRESIGN_URL
}
