package de.solnotor.bpc.api.filestorage.clients;

import de.solnotor.bpc.api.filestorage.exception.FileStoreConnectionException;

/**
 * Creates the clients of Amazon S3 or an S3-compatible server, pooled per backend connection.
 */
public interface AwsS3StorageClientCreationService {

    /**
     * The pooled client of the connection, created on first use; with a null connection id a new
     * client that the caller closes.
     */
    ClosableObjectStorageClient getAwsS3StorageClient(String connectionId, String endpointUrl, String region, boolean automaticAuth, String accessKey, String secretKey) throws FileStoreConnectionException;

    /**
     * Closes the pooled client of the connection and forgets it.
     */
    void closePooledClient(String connectionId);
}
