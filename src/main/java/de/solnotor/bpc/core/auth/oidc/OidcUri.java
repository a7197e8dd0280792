/*
 * Parses a raw setting value once into an ordered map from URI to an optional compiled pattern.
 * getURIForRequestUrl then walks that map in insertion order and falls back to the first URI.
 */
package de.solnotor.bpc.core.auth.oidc;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

/**
 * The value of an OIDC URI setting: one URI as text, or a list of entries, each a URI as text or a
 * map with the {@code uri} and an optional {@code pattern}, a regular expression of the request URLs
 * that the URI serves.
 */
public class OidcUri {

    /**
     * Insertion order decides which URI wins; a repeated URI keeps its first position but takes
     * the later pattern.
     */
    private final Map<URI, Pattern> patternsByUri = new LinkedHashMap<>();

    public OidcUri(Object value) throws URISyntaxException {
        // A collection is used as is, null gives no entries, and any other value counts as a
        // single entry.
        Collection<?> entries = value instanceof Collection<?> collection ? collection : value == null ? List.of() : List.of(value);
        for (Object entry : entries) {
            Object uri = entry instanceof Map<?, ?> map ? map.get("uri") : entry;
            Object pattern = entry instanceof Map<?, ?> map ? map.get("pattern") : null;
            // Null or blank URIs are skipped; a malformed URI or pattern throws from the
            // constructor.
            if (uri != null && !String.valueOf(uri).isBlank()) {
                patternsByUri.put(new URI(String.valueOf(uri).trim()),
                        pattern == null || String.valueOf(pattern).isBlank() ? null : Pattern.compile(String.valueOf(pattern)));
            }
        }
    }

    /**
     * No URIs gives false as well.
     */
    public boolean isSingle() {
        return patternsByUri.size() == 1;
    }

    public Collection<URI> getURIs() {
        return patternsByUri.keySet();
    }

    /**
     * The first URI whose pattern matches the request URL or that has no pattern; the first URI when
     * none does or when there is no request URL; null when there is no URI.
     */
    public URI getURIForRequestUrl(String requestUrl) {
        if (requestUrl != null) {
            for (Map.Entry<URI, Pattern> entry : patternsByUri.entrySet()) {
                if (entry.getValue() == null || entry.getValue().matcher(requestUrl).matches()) {
                    return entry.getKey();
                }
            }
        }
        return patternsByUri.keySet().stream().findFirst().orElse(null);
    }
}
