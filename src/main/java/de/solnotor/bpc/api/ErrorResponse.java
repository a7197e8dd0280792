/*
 * Turns any exception into a JSON REST response. Each fluent step sets state on one instance, and
 * build then reads that state. build picks the HTTP status. localisedMessage then asks the
 * ErrorResponseService for a message in the chosen locale and falls back to filling the
 * placeholders itself, so a response is produced even without the service.
 */
package de.solnotor.bpc.api;

import de.solnotor.bpc.api.exception.ErrorCode;
import de.solnotor.bpc.api.exception.ServiceNotFoundException;
import de.solnotor.bpc.api.service.ErrorResponseService;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Builds the error response of a REST endpoint for an exception:
 * {@code ErrorResponse.forException(ex).languageFrom(httpHeaders).usingTracker(tracker).build()}.
 * <p>
 * The status comes from the error code of a {@link SystemException}; otherwise an
 * {@link UnsupportedOperationException} gives 503, an {@link IllegalArgumentException} 400 and
 * anything else 500. The entity is a JSON object with {@code status}, {@code errorCode} (when
 * there is one), {@code message} (localised through the {@link ErrorResponseService}) and
 * {@code params} (the values as text).
 */
public final class ErrorResponse {

    private static final Logger LOGGER = LogManager.getLogger(ErrorResponse.class);

    private final Exception exception;
    /**
     * Default when languageFrom is not called or finds no usable language.
     */
    private Locale locale = Locale.ENGLISH;
    private BpcServicesTracker<ErrorResponseService> errorResponseServiceTracker;

    private ErrorResponse(Exception exception) {
        this.exception = exception;
    }

    public static ErrorResponse forException(Exception exception) {
        return new ErrorResponse(exception);
    }

    /**
     * Takes the first acceptable language of the request; English when there are no headers or
     * no language is named.
     */
    public ErrorResponse languageFrom(HttpHeaders httpHeaders) {
        if (httpHeaders != null && httpHeaders.getAcceptableLanguages() != null) {
            // Skips null entries, empty languages and the "*" wildcard; e.g. with only "*" and
            // "de-DE" listed, the locale becomes de-DE.
            httpHeaders.getAcceptableLanguages().stream()
                    .filter(language -> language != null && !language.getLanguage().isEmpty() && !"*".equals(language.getLanguage()))
                    .findFirst()
                    .ifPresent(language -> this.locale = language);
        }
        return this;
    }

    /**
     * The tracker of the service that localises the message; without the service, the
     * exception's own message with its placeholders filled in is used.
     */
    public ErrorResponse usingTracker(BpcServicesTracker<ErrorResponseService> errorResponseServiceTracker) {
        this.errorResponseServiceTracker = errorResponseServiceTracker;
        return this;
    }

    public Response build() {
        // Only a SystemException carries an error code and params; other exceptions get no code
        // and an empty map.
        ErrorCode errorCode = exception instanceof SystemException sex ? sex.getErrorCode() : null;
        Map<String, Object> params = exception instanceof SystemException sex ? sex.getParams() : Collections.emptyMap();
        // Example: an IllegalArgumentException gives 400 and a NullPointerException 500, while a
        // SystemException with a code always takes the code's status; a SystemException without a
        // code ends at 500.
        int status = errorCode != null ? errorCode.getHttpStatus()
                : exception instanceof UnsupportedOperationException ? 503
                : exception instanceof IllegalArgumentException ? 400
                : 500;

        // LinkedHashMap keeps insertion order, so the JSON lists status first and params last.
        Map<String, Object> entity = new LinkedHashMap<>();
        entity.put("status", status);
        if (errorCode != null) {
            entity.put("errorCode", errorCode.name());
        }
        entity.put("message", localisedMessage(params));
        Map<String, Object> paramTexts = new LinkedHashMap<>();
        // Values are sent as text; String.valueOf turns null into "null".
        params.forEach((name, value) -> paramTexts.put(name, String.valueOf(value)));
        entity.put("params", paramTexts);
        return Response.status(status).type(MediaType.APPLICATION_JSON_TYPE).entity(entity).build();
    }

    private String localisedMessage(Map<String, Object> params) {
        // A SystemException passes its raw template with placeholders to the service, not the
        // filled-in getMessage. Other exceptions use their message as the key, or their class name
        // when the message is null.
        String messageKey = exception instanceof SystemException sex ? sex.getMessageKey() : exception.getMessage();
        if (messageKey == null) {
            messageKey = exception.getClass().getName();
        }
        if (errorResponseServiceTracker != null) {
            try {
                return errorResponseServiceTracker.getService().getMessage(messageKey, params, locale);
            } catch (ServiceNotFoundException | RuntimeException ex) {
                // A missing service or a failure inside it only logs a warning and drops to the
                // fallback, so building a response never fails for that reason.
                LOGGER.warn("The error message {} could not be localised: {}", messageKey, ex.getMessage());
            }
        }
        // Example: key "${field}: bad" with field=port gives "port: bad".
        return SystemException.fillIn(messageKey, params);
    }
}
