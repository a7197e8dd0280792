/*
 * Carries a message template and its values, filling in the placeholders each time getMessage is
 * read.
 */
package de.solnotor.bpc.api;

import java.util.Collections;
import java.util.Map;

/**
 * A connection test failed; the message may hold {@code ${name}} placeholders for the params.
 */
public class ConnectionTestException extends Exception {

    private final transient Map<String, Object> params;

    public ConnectionTestException(String message) {
        this(message, null);
    }

    public ConnectionTestException(String message, Map<String, Object> params) {
        super(message);
        // Null params become an empty map, so getMessage can always iterate them.
        this.params = params == null ? Collections.emptyMap() : params;
    }

    public ConnectionTestException(Throwable cause) {
        super(cause);
        // With only a cause, the superclass takes the cause's toString as the message.
        this.params = Collections.emptyMap();
    }

    @Override
    public String getMessage() {
        return SystemException.fillIn(super.getMessage(), params);
    }
}
