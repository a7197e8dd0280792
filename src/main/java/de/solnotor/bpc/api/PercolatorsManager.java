/*
 * Reads the valid percolators of an index through an OpenSearchService, and informs clients about
 * replicated data with the help of a PercolatorsProcessor.
 */
package de.solnotor.bpc.api;

import de.solnotor.bpc.api.exception.OpenSearchRelatedException;
import de.solnotor.bpc.api.service.OpenSearchService;

import java.util.Set;

/**
 * The percolators of the replicated indices, and the notification of their matches.
 */
public interface PercolatorsManager {

    Set<Percolator> getAllValidPercolatorsFromIndex(OpenSearchService oss, String index);

    void informClientsAboutReplicatedData(OpenSearchService oss, String index, PercolatorsProcessor percolatorsProcessor) throws OpenSearchRelatedException;
}
