/*
 * Contract of a security check: its identifier, a description, the maximum score its results are
 * weighed against, which of its results the report leaves out, and a hook for configuration
 * changes.
 */
package de.solnotor.bpc.api.security;

import java.util.Map;

/**
 * A security check, registered as an OSGi service with the property {@value #CHECK_IDENTIFIER}
 * holding its identifier; it stores its results with the {@link CheckResultStorageService}.
 */
public interface Check {

    /**
     * This is the key of the service property; the property's value is the check's getIdentifier.
     */
    String CHECK_IDENTIFIER = "checkIdentifier";

    String getIdentifier();

    String getDescription();

    int getMaximumScore();

    /**
     * True when the result is to be left out of the report.
     */
    boolean ignoreCheckResult(CheckResult checkResult);

    /**
     * Called with the checks' configuration when it changes.
     */
    void modified(Map<String, Object> properties);
}
