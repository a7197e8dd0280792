package de.solnotor.bpc.core.auth.oidc;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

/**
 * The URI or URIs of an OIDC setting: one String, or a list of Strings or of maps with a
 * {@code uri} entry.
 */
public class OidcUri {

    private final List<URI> uris = new ArrayList<>();

    public OidcUri(Object value) throws URISyntaxException {
        if (value instanceof Collection<?> values) {
            for (Object item : values) {
                add(item instanceof Map<?, ?> map ? map.get("uri") : item);
            }
        } else {
            add(value);
        }
        if (uris.isEmpty()) {
            throw new URISyntaxException(String.valueOf(value), "No URI is given");
        }
    }

    private void add(Object value) throws URISyntaxException {
        if (!(value instanceof String text) || text.isBlank()) {
            throw new URISyntaxException(String.valueOf(value), "No URI is given");
        }
        uris.add(new URI(text));
    }

    public boolean isSingle() {
        return uris.size() == 1;
    }

    public Collection<URI> getURIs() {
        return uris;
    }
}
