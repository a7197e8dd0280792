package de.solnotor.bpc.core.auth.keycloak.dtos;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

/**
 * The roles of one client mapped to a group or user: the client's internal id, its client id and
 * the roles; unknown fields are ignored.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public record KeycloakClientRoleMappingDto(@JsonProperty("id") String id,
                                           @JsonProperty("client") String client,
                                           @JsonProperty("mappings") List<KeycloakRoleDto> mappings) {
}
