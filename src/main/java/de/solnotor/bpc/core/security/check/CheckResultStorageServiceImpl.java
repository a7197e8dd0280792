/*
 * In-memory store of check results backed by a concurrent map. Each new result replaces the
 * earlier one with the same identifier, and readers get a snapshot list. Nothing survives a
 * restart.
 */
package de.solnotor.bpc.core.security.check;

import de.solnotor.bpc.api.security.CheckResult;
import de.solnotor.bpc.api.security.CheckResultStorageService;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Keeps the latest check result of each result identifier in memory.
 */
public class CheckResultStorageServiceImpl implements CheckResultStorageService {

    private static final Logger LOGGER = LogManager.getLogger(CheckResultStorageServiceImpl.class);

    private final Map<String, CheckResult> latestCheckResults = new ConcurrentHashMap<>();

    @Override
    public void storeCheckResult(CheckResult checkResult) {
        LOGGER.debug("storeCheckResult {}", checkResult);
        // Overwrites any earlier result with this identifier, so only the latest one is kept.
        latestCheckResults.put(checkResult.getIdentifier(), checkResult);
    }

    @Override
    public List<CheckResult> getLatestCheckResults() {
        // An immutable copy in no defined order; later stores do not change a list already
        // returned.
        return List.copyOf(latestCheckResults.values());
    }
}
