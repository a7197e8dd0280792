/*
 * Produces a new header map in which placeholders in each value are resolved. The input map is
 * left untouched, and header order is kept. A null map gives an empty map, and a null value stays
 * null.
 */
package de.solnotor.bpc.core.service;

import de.solnotor.bpc.api.service.HttpHeaderContentSubstitutorService;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Replaces each {@code ${name}} in a header value with the system property of that name, else
 * with the environment variable of that name; a placeholder that neither knows stays as it is.
 */
public class HttpHeaderContentSubstitutorServiceImpl implements HttpHeaderContentSubstitutorService {

    /**
     * Group 1 is the text between ${ and the first }, and must not be empty; ${} does not match
     * and stays literal.
     */
    private static final Pattern PLACEHOLDER = Pattern.compile("\\$\\{([^}]+)}");

    @Override
    public Map<String, String> processHeaders(Map<String, String> headers) {
        Map<String, String> processed = new LinkedHashMap<>();
        if (headers != null) {
            headers.forEach((name, value) -> processed.put(name, substitute(value)));
        }
        return processed;
    }

    private static String substitute(String value) {
        if (value == null) {
            return null;
        }
        Matcher matcher = PLACEHOLDER.matcher(value);
        StringBuilder result = new StringBuilder();
        while (matcher.find()) {
            String name = matcher.group(1);
            // The environment value is only the default, so a system property of the same name
            // wins. Example: with no property HOME set, ${HOME} takes the environment's HOME.
            String replacement = System.getProperty(name, System.getenv(name));
            // quoteReplacement stops $ and backslashes in the value from being read as group
            // references. An unresolved placeholder is written back unchanged from group().
            matcher.appendReplacement(result, Matcher.quoteReplacement(replacement == null ? matcher.group() : replacement));
        }
        matcher.appendTail(result);
        return result.toString();
    }
}
