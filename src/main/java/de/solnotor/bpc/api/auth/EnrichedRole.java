package de.solnotor.bpc.api.auth;

/**
 * A role of a user with where it comes from: indirectly through the identity provider, through
 * the application's mappings, or as the default role.
 */
public record EnrichedRole(String name, boolean idpMapped, boolean applicationMapped, boolean defaultRole) {
}
