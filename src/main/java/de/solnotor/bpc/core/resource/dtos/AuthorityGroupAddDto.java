/*
 * Carries one authority group id, read from the JSON field "id"; any other JSON fields are
 * ignored.
 */
package de.solnotor.bpc.core.resource.dtos;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

@JsonIgnoreProperties(ignoreUnknown = true)
public record AuthorityGroupAddDto(@JsonProperty("id") String authorityGroupId) {
}
