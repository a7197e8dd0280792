package de.solnotor.bpc.api.filestorage.clients;

import de.solnotor.bpc.api.filestorage.exception.FileStoreConnectionException;

/**
 * Creates the clients of Google Cloud Storage, pooled per backend connection.
 */
public interface GoogleCloudStorageClientCreationService {

    /**
     * The pooled client of the connection, created on first use; with a null connection id a new
     * client that the caller closes.
     */
    ClosableObjectStorageClient getGoogleCloudStorageClient(String connectionId, String projectId, String serviceAccountJson, String host) throws FileStoreConnectionException;

    /**
     * Closes the pooled client of the connection and forgets it.
     */
    void closePooledClient(String connectionId);
}
