/*
 * An immutable user from the identity provider that exposes the login name twice, as id and as
 * userName, so the JSON carries both in the order the annotation fixes.
 */
package de.solnotor.bpc.api.auth;

import java.util.Objects;

import com.fasterxml.jackson.annotation.JsonPropertyOrder;

/**
 * A user of the identity provider; the id is the login name. Equal by id.
 */
@JsonPropertyOrder({"id", "userName", "displayName", "firstName", "lastName", "email"})
public class User {

    private final String id;
    private final String displayName;
    private final String firstName;
    private final String lastName;
    private final String email;

    public User(String id, String displayName, String firstName, String lastName, String email) {
        this.id = id;
        this.displayName = displayName;
        this.firstName = firstName;
        this.lastName = lastName;
        this.email = email;
    }

    public String getId() {
        return id;
    }

    // Returns id, not a separate field, so the two are always the same value.
    public String getUserName() {
        return id;
    }

    public String getDisplayName() {
        return displayName;
    }

    public String getFirstName() {
        return firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public String getEmail() {
        return email;
    }

    @Override
    public boolean equals(Object other) {
        // Only the id counts, so two users with different names or emails but the same login are
        // equal, and a null id equals another null id.
        return other instanceof User user && Objects.equals(id, user.id);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(id);
    }

    @Override
    public String toString() {
        return id;
    }
}
