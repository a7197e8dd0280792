package de.solnotor.bpc.api.filestorage;

/**
 * Where a file storage item's content lies: connection, bucket and key of the object.
 */
public record ObjectStoreReference(String backendConnectionId, String bucket, String fileKey) {
}
