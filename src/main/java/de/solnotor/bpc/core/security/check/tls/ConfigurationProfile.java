/*
 * Jackson binding target for one TLS guideline profile. Its fields are filled from the snake_case
 * JSON keys and exposed read-only through getters.
 */
package de.solnotor.bpc.core.security.check.tls;

import java.util.List;
import java.util.Map;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * One profile of the guidelines: its protocols, TLS 1.3 cipher suites and older ciphers by naming
 * scheme ("iana", ...).
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class ConfigurationProfile {

    /**
     * A key absent from the JSON leaves its field null, so callers must handle null lists and
     * maps.
     */
    @JsonProperty("tls_versions")
    private List<String> tlsVersions;
    @JsonProperty("ciphersuites")
    private List<String> cipherSuites;
    /**
     * Keyed by naming scheme; each value lists the cipher names in that scheme.
     */
    @JsonProperty("ciphers")
    private Map<String, List<String>> ciphers;

    public List<String> getTlsVersions() {
        return tlsVersions;
    }

    public List<String> getCipherSuites() {
        return cipherSuites;
    }

    public Map<String, List<String>> getCiphers() {
        return ciphers;
    }
}
