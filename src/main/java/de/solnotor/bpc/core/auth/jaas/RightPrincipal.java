/*
 * Principal naming a single right; JaasSession collects these from the subject by class and hands
 * their names to RightFactory.
 */
package de.solnotor.bpc.core.auth.jaas;

import java.io.Serializable;
import java.security.Principal;
import java.util.Objects;

/**
 * A right of the logged-in subject, beside Karaf's role and group principals.
 */
public class RightPrincipal implements Principal, Serializable {

    private static final long serialVersionUID = 1L;

    private final String name;

    public RightPrincipal(String name) {
        this.name = name;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public boolean equals(Object other) {
        // Equality and hash use only the name, so a subject's principal set keeps one entry per
        // right name.
        return other instanceof RightPrincipal that && Objects.equals(name, that.name);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(name);
    }

    @Override
    public String toString() {
        return "RightPrincipal[" + name + "]";
    }
}
