/*
 * Returns a random version 4 UUID as its 36-character hyphenated text.
 */
package de.solnotor.bpc.util;

import java.util.UUID;

public final class UUIDGenerator {

    private UUIDGenerator() {
    }

    public static String randomUUID() {
        return UUID.randomUUID().toString();
    }
}
