package de.solnotor.bpc.api;

import java.util.Map;

/**
 * A stored query that replicated documents are matched against; its id and its query.
 */
public record Percolator(String id, Map<String, Object> query) {
}
