/*
 * The callback that BpcIndexState.prepareUsing takes to create a missing index; it has one
 * abstract method, so a lambda over the OpenSearchService fits.
 */
package de.solnotor.bpc.api.opensearch;

import de.solnotor.bpc.api.exception.ModuleNotFoundException;
import de.solnotor.bpc.api.exception.OpenSearchRelatedException;
import de.solnotor.bpc.api.exception.ServiceNotFoundException;
import de.solnotor.bpc.api.service.OpenSearchService;

@FunctionalInterface
public interface BpcIndexCreateCallable {

    /**
     * Creates the index and returns its name.
     */
    String createIndex(OpenSearchService oss)
            throws OpenSearchRelatedException, ServiceNotFoundException, ModuleNotFoundException;
}
