/*
 * Data holder for the parsed TLS guideline document: a version string and the configuration
 * profiles keyed by profile name, both read through getters only.
 */
package de.solnotor.bpc.core.security.check.tls;

import java.util.Map;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * Mozilla's server-side TLS guidelines: the configuration profiles by name.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class MozillaGuideline {

    private String version;
    private Map<String, ConfigurationProfile> configurations;

    public String getVersion() {
        return version;
    }

    public Map<String, ConfigurationProfile> getConfigurations() {
        return configurations;
    }
}
