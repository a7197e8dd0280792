package de.solnotor.bpc.api.service;

import java.util.Map;

/**
 * Fills the placeholders in the values of configured HTTP headers.
 */
public interface HttpHeaderContentSubstitutorService {

    /**
     * A new map of the same headers with their placeholders filled; unknown placeholders stay.
     */
    Map<String, String> processHeaders(Map<String, String> headers);
}
