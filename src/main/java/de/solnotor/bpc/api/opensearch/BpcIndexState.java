package de.solnotor.bpc.api.opensearch;

import de.solnotor.bpc.api.exception.ModuleNotFoundException;
import de.solnotor.bpc.api.exception.OpenSearchRelatedException;
import de.solnotor.bpc.api.exception.ServiceNotFoundException;

/**
 * Whether an index has been prepared for use, shared by all users of the index.
 */
public interface BpcIndexState {

    /**
     * Creates the index through the callable when it is missing, then marks it prepared.
     */
    void prepareUsing(BpcIndexCreateCallable createCallable)
            throws OpenSearchRelatedException, ServiceNotFoundException, ModuleNotFoundException;

    /**
     * True while the index is prepared and still exists.
     */
    boolean isValid();

    /**
     * Marks the index unprepared, so the next {@link #prepareUsing} checks it again.
     */
    void reset();
}
