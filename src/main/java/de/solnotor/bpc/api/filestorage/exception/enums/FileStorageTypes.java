/*
 * Values fill the ${storageType} placeholder of FileStoreConnectionException messages.
 */
package de.solnotor.bpc.api.filestorage.exception.enums;

/**
 * The kinds of object storage a file storage connection can use.
 */
public enum FileStorageTypes {
    AWS_S3,
    AZURE_BLOB_STORAGE,
    GOOGLE_CLOUD_STORAGE,
    UNKNOWN
}
