/*
 * Holds one name, and equals and hashCode compare only that name, which lets UserSession.hasRole
 * and hasAnyRole test membership by constructing a Role from each string.
 */
package de.solnotor.bpc.api.auth;

import java.util.Objects;

import com.fasterxml.jackson.annotation.JsonValue;

/**
 * A role of users; equal by name and written to JSON as its name.
 */
public class Role {

    private final String name;

    public Role(String name) {
        this.name = name;
    }

    @JsonValue
    public String getName() {
        return name;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof Role that && Objects.equals(name, that.name);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(name);
    }

    @Override
    public String toString() {
        return name;
    }
}
