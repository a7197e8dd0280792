package de.solnotor.bpc.core.resource.dtos;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * The body of a new user; JSON field "id" binds to userId, any other unknown fields are ignored.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public record CreateUserDto(@JsonProperty("id") String userId, String password, String firstName, String lastName, String email) {
}
