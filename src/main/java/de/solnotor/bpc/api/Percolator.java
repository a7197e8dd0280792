package de.solnotor.bpc.api;

/**
 * A stored query that replicated documents are matched against, by its id.
 */
public record Percolator(String id) {
}
