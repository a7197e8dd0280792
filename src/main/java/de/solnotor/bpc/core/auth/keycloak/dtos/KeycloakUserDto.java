package de.solnotor.bpc.core.auth.keycloak.dtos;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * A user of Keycloak; unknown fields are ignored.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public record KeycloakUserDto(@JsonProperty("id") String id,
                              @JsonProperty("username") String username,
                              @JsonProperty("firstName") String firstName,
                              @JsonProperty("lastName") String lastName,
                              @JsonProperty("email") String email) {
}
