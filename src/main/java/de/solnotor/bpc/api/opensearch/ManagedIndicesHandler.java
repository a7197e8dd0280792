package de.solnotor.bpc.api.opensearch;

import de.solnotor.bpc.api.exception.OpenSearchRelatedException;

/**
 * Creates the indices whose settings and mappings the program itself defines.
 */
public interface ManagedIndicesHandler {

    /**
     * Creates a new index behind the alias {@code name}, with its defined mapping and current model
     * version, and returns the name of the new index.
     */
    String createManagedIndex(String name) throws OpenSearchRelatedException;
}
