package de.solnotor.bpc.api.service;

import java.util.Locale;
import java.util.Map;

/**
 * Turns the message key of an error (or a literal text) into text in a language, for the error
 * responses of the REST endpoints.
 */
public interface ErrorResponseService {

    /**
     * The text for the message key in the given language, with its {@code ${name}} placeholders
     * filled in from the params. A key that the message bundle does not know is taken as the text
     * itself; a language without texts of its own gets the English ones; a null locale means
     * English. A null key gives null.
     */
    String getMessage(String messageKey, Map<String, Object> params, Locale locale);
}
