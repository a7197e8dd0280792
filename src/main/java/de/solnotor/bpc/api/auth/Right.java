/*
 * Holds one name, and equals and hashCode use only that name, null included, so
 * UserSession.hasRight can look a right up by building a new Right from a string.
 */
package de.solnotor.bpc.api.auth;

import java.util.Objects;

import com.fasterxml.jackson.annotation.JsonValue;

/**
 * A right of users, held directly or through organisations and roles; equal by name and written to JSON as its name.
 */
public class Right {

    private final String name;

    public Right(String name) {
        this.name = name;
    }

    @JsonValue
    public String getName() {
        return name;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof Right that && Objects.equals(name, that.name);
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
