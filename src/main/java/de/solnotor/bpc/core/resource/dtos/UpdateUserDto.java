package de.solnotor.bpc.core.resource.dtos;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * The changed names and email of a user; any other fields are ignored.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public record UpdateUserDto(String firstName, String lastName, String email) {
}
