package de.solnotor.bpc.core.auth.keycloak.dtos;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * A realm or client role of Keycloak; unknown fields are ignored.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public record KeycloakRoleDto(@JsonProperty("id") String id,
                              @JsonProperty("name") String name,
                              @JsonProperty("description") String description,
                              @JsonProperty("clientRole") boolean clientRole) {
}
