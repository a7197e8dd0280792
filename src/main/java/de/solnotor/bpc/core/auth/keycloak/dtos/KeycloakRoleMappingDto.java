/*
 * Maps Keycloak role mappings from JSON: realm roles as a list and client roles keyed by string;
 * unknown fields are ignored.
 */
package de.solnotor.bpc.core.auth.keycloak.dtos;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;
import java.util.Map;

@JsonIgnoreProperties(ignoreUnknown = true)
public record KeycloakRoleMappingDto(@JsonProperty("realmMappings") List<KeycloakRoleDto> realmMappings,
                                     @JsonProperty("clientMappings") Map<String, KeycloakClientRoleMappingDto> clientMappings) {
}
