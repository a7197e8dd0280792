/*
 * Hands out the object storage client of a file storage connection by id, and checks a
 * configuration by connecting with it and listing.
 */
package de.solnotor.bpc.api.filestorage.clients;

import de.solnotor.bpc.api.exception.ModuleInstanceNotFoundException;
import de.solnotor.bpc.api.exception.ModuleNotFoundException;
import de.solnotor.bpc.api.exception.ServiceNotFoundException;
import de.solnotor.bpc.api.filestorage.FileStorageConfiguration;
import de.solnotor.bpc.api.filestorage.exception.FileStoreConnectionException;

/**
 * One object storage client per file storage backend connection.
 */
public interface ObjectStorageClientPoolService {

    /**
     * Can fail with a missing module, module instance or service as well as with a storage
     * connection failure.
     */
    ObjectStorageClient getObjectStorageClient(String backendConnectionId)
            throws FileStoreConnectionException, ModuleNotFoundException, ModuleInstanceNotFoundException, ServiceNotFoundException;

    /**
     * Connects with the given settings and lists the buckets, or the default bucket's first files.
     */
    void testObjectStorageConnection(FileStorageConfiguration configuration) throws Exception;
}
