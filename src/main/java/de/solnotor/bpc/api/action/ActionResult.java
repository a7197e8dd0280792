/*
 * Built only through success and failure, so every result is either a success with data or a
 * failure whose data is null.
 */
package de.solnotor.bpc.api.action;

import java.util.Map;

/**
 * The outcome of an action: success or failure, a message, and on success the target's answer.
 */
public class ActionResult {

    private final boolean success;
    private final String message;
    private final Map<String, Object> data;

    private ActionResult(boolean success, String message, Map<String, Object> data) {
        this.success = success;
        this.message = message;
        this.data = data;
    }

    public static ActionResult success(String message, Map<String, Object> data) {
        return new ActionResult(true, message, data);
    }

    public static ActionResult failure(String message) {
        // A failure carries no data, so getData returns null for it.
        return new ActionResult(false, message, null);
    }

    public boolean isSuccess() {
        return success;
    }

    public String getMessage() {
        return message;
    }

    public Map<String, Object> getData() {
        return data;
    }
}
