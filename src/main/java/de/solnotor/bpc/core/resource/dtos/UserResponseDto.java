package de.solnotor.bpc.core.resource.dtos;

import de.solnotor.bpc.api.auth.Organisation;
import de.solnotor.bpc.api.auth.Right;
import de.solnotor.bpc.api.auth.Role;
import de.solnotor.bpc.api.auth.User;

import java.util.Set;

import com.fasterxml.jackson.annotation.JsonUnwrapped;

/**
 * A user with its organisations, roles and rights, written to JSON as one flat object.
 */
public record UserResponseDto(@JsonUnwrapped User user, Set<Organisation> organisations, Set<Role> roles, Set<Right> rights) {
}
