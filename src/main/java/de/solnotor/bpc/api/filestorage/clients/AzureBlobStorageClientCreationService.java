package de.solnotor.bpc.api.filestorage.clients;

import de.solnotor.bpc.api.filestorage.exception.FileStoreConnectionException;

/**
 * Creates the clients of Azure Blob Storage, pooled per backend connection.
 */
public interface AzureBlobStorageClientCreationService {

    /**
     * The pooled client of the connection, created on first use; with a null connection id a new
     * client that the caller closes.
     */
    ClosableObjectStorageClient getAzureBlobStorageClient(String connectionId, String endpointUrl, String accountName, String accountKey) throws FileStoreConnectionException;

    /**
     * Closes the pooled client of the connection and forgets it.
     */
    void closePooledClient(String connectionId);
}
