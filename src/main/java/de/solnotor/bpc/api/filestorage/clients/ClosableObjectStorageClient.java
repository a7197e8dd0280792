/*
 * Makes close throw no checked exception, so try-with-resources needs no catch.
 */
package de.solnotor.bpc.api.filestorage.clients;

/**
 * An object storage client that holds resources until it is closed.
 */
public interface ClosableObjectStorageClient extends ObjectStorageClient, AutoCloseable {

    @Override
    void close();
}
