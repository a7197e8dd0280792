/*
 * Store of check results keyed by their identifier, so at most one result per subject is kept;
 * getLatestCheckResults gives the results kept.
 */
package de.solnotor.bpc.api.security;

import java.util.List;

/**
 * Keeps the latest result of each check result identifier.
 */
public interface CheckResultStorageService {

    /**
     * Stores the result in place of the earlier one of the same identifier.
     */
    void storeCheckResult(CheckResult checkResult);

    List<CheckResult> getLatestCheckResults();
}
