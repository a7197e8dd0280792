/*
 * Subclasses hand their SDK-specific construction to getClient as a ClientFactory lambda, and the
 * pool map links each connection id to its built client. closePooledClient drops one entry and
 * closes its client, shutdownService does this for every id, and clients built for a null id are
 * left for the caller to close.
 */
package de.solnotor.bpc.core.filestorage.objectstorage;

import de.solnotor.bpc.api.BpcService;
import de.solnotor.bpc.api.filestorage.clients.ClosableObjectStorageClient;
import de.solnotor.bpc.api.filestorage.exception.FileStoreConnectionException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.osgi.framework.BundleContext;

/**
 * The pool of a client creation service: one client per backend connection, created on first
 * use; a null connection id gives a new client that is not pooled.
 */
abstract class AbstractStorageClientCreationService implements BpcService {

    interface ClientFactory {
        ClosableObjectStorageClient create() throws FileStoreConnectionException;
    }

    private final BundleContext bundleContext;
    /**
     * Guarded by its own monitor in getClient and closePooledClient.
     */
    private final Map<String, ClosableObjectStorageClient> pool = new HashMap<>();

    AbstractStorageClientCreationService(BundleContext bundleContext) {
        this.bundleContext = bundleContext;
    }

    ClosableObjectStorageClient getClient(String connectionId, ClientFactory factory) throws FileStoreConnectionException {
        if (connectionId == null) {
            return factory.create();
        }
        synchronized (pool) {
            ClosableObjectStorageClient client = pool.get(connectionId);
            if (client == null) {
                // Creation runs inside the lock, so concurrent first requests for one id build
                // just one client; a factory that throws leaves no entry, and the next call tries
                // again.
                client = factory.create();
                pool.put(connectionId, client);
            }
            return client;
        }
    }

    public void closePooledClient(String connectionId) {
        ClosableObjectStorageClient client;
        synchronized (pool) {
            // Removed under the lock but closed outside it, so a slow close does not block other
            // connections; a later getClient for this id builds a fresh client.
            client = pool.remove(connectionId);
        }
        // Unknown or already closed ids are ignored.
        if (client != null) {
            client.close();
        }
    }

    @Override
    public BundleContext getBundleContext() {
        return bundleContext;
    }

    @Override
    public void shutdownService() {
        // Iterates a copy of the keys because closePooledClient removes entries from the map.
        for (String connectionId : new ArrayList<>(pool.keySet())) {
            closePooledClient(connectionId);
        }
    }
}
