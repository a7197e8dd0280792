package de.solnotor.bpc.api.auth;

/**
 * An organisation of a user with where it comes from: assigned by the application's mappings
 * rather than by the identity provider, or added as the default organisation.
 */
public record EnrichedOrganisation(String name, boolean applicationMapped, boolean defaultOrganisation) {
}
