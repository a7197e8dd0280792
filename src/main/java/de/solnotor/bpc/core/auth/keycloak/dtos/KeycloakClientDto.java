package de.solnotor.bpc.core.auth.keycloak.dtos;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * A client of Keycloak: its internal id and its client id; unknown fields are ignored.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public record KeycloakClientDto(@JsonProperty("id") String id,
                                @JsonProperty("clientId") String clientId) {
}
