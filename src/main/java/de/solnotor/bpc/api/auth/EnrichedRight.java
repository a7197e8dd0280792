package de.solnotor.bpc.api.auth;

/**
 * A right of a user, with whether the application's mappings assign it.
 */
public record EnrichedRight(String name, boolean applicationMapped) {
}
