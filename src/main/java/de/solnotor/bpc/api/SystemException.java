/*
 * Keeps the raw template as messageKey and fills in the placeholders only when getMessage is
 * called, so localisers can still read the template and its params separately.
 */
package de.solnotor.bpc.api;

import de.solnotor.bpc.api.exception.ErrorCode;

import java.util.Collections;
import java.util.Map;

/**
 * Base of the program's checked exceptions: an error code, a message that may hold
 * {@code ${name}} placeholders, and the values for them.
 */
public class SystemException extends Exception {

    /**
     * The code and params are transient, so Java serialisation drops them.
     */
    private final transient ErrorCode errorCode;
    private final String messageKey;
    private final transient Map<String, Object> params;

    public SystemException(ErrorCode errorCode, String messageKey) {
        this(errorCode, messageKey, null, null);
    }

    public SystemException(ErrorCode errorCode, String messageKey, Throwable cause) {
        this(errorCode, messageKey, null, cause);
    }

    public SystemException(ErrorCode errorCode, String messageKey, Map<String, Object> params) {
        this(errorCode, messageKey, params, null);
    }

    public SystemException(ErrorCode errorCode, String messageKey, Map<String, Object> params, Throwable cause) {
        // The superclass also gets the raw template, but the overridden getMessage fills it in on
        // each call.
        super(messageKey, cause);
        this.errorCode = errorCode;
        this.messageKey = messageKey;
        // Null params become an empty map, so fillIn and callers can iterate them without a null
        // check.
        this.params = params == null ? Collections.emptyMap() : params;
    }

    public ErrorCode getErrorCode() {
        return errorCode;
    }

    public String getMessageKey() {
        return messageKey;
    }

    public Map<String, Object> getParams() {
        return params;
    }

    /**
     * The message with its placeholders filled in.
     */
    @Override
    public String getMessage() {
        return fillIn(messageKey, params);
    }

    public static String fillIn(String template, Map<String, Object> params) {
        // A null template stays null instead of throwing.
        if (template == null) {
            return null;
        }
        String message = template;
        // Example: "${field} is ${value}" with field=port and value=null gives "port is null";
        // placeholders without a param stay as they are.
        for (Map.Entry<String, Object> param : params.entrySet()) {
            message = message.replace("${" + param.getKey() + "}", String.valueOf(param.getValue()));
        }
        return message;
    }
}
