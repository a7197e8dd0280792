/*
 * Builds a security report from the latest stored check results. For each distinct check id, it
 * looks up the registered Check service by its checkIdentifier property and falls back to an
 * UnknownCheck when none is found. Those service references are held only while one report is
 * built. A result is dropped if its check is unknown, if the check itself ignores it, or if a
 * configuration property marks the result or its check as ignored in the report. The score is the
 * sum of the remaining results' scores divided by the sum of their checks' maximum scores.
 */
package de.solnotor.bpc.core.security.check;

import de.solnotor.bpc.api.BpcService;
import de.solnotor.bpc.api.BpcServicesTracker;
import de.solnotor.bpc.api.exception.ServiceNotFoundException;
import de.solnotor.bpc.api.security.Check;
import de.solnotor.bpc.api.security.CheckResult;
import de.solnotor.bpc.api.security.CheckResultReportService;
import de.solnotor.bpc.api.security.CheckResultStorageService;
import de.solnotor.bpc.api.security.Report;
import de.solnotor.bpc.api.security.UnknownCheck;
import de.solnotor.bpc.util.BoolUtil;
import de.solnotor.bpc.util.DictionaryUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;
import org.osgi.service.cm.Configuration;
import org.osgi.service.cm.ConfigurationAdmin;

public class CheckResultReportServiceImpl implements CheckResultReportService, BpcService {

  private static final Logger LOGGER = LogManager.getLogger(CheckResultReportServiceImpl.class);

  private final BundleContext bundleContext;

  private final BpcServicesTracker<CheckResultStorageService> checkResultStorageServiceTracker;

  private final BpcServicesTracker<ConfigurationAdmin> configurationAdminTracker;

  public CheckResultReportServiceImpl(final BundleContext bundleContext) {
    LOGGER.info("CheckResultReportServiceImpl activated");
    this.bundleContext = bundleContext;
    // Both trackers are created eagerly, and shutdownService stops them together.
    this.checkResultStorageServiceTracker = new BpcServicesTracker<>(bundleContext, CheckResultStorageService.class);
    this.configurationAdminTracker = new BpcServicesTracker<>(bundleContext, ConfigurationAdmin.class);
  }

  @Override
  public BundleContext getBundleContext() {
    return bundleContext;
  }

  @Override
  public void shutdownService() {
    BpcServicesTracker.stopAll(this);
  }

  @Override
  public Report getReport() throws ServiceNotFoundException {
    // A missing storage service propagates to the caller as ServiceNotFoundException, while later
    // lookups in this method degrade instead of failing.
    final List<CheckResult> allCheckResults = checkResultStorageServiceTracker.getService().getLatestCheckResults();

    // try-with-resources releases every Check service obtained by createCheckCache once filtering
    // and scoring finish, even if either throws.
    try (var checkCache = createCheckCache(allCheckResults)) {
      final List<CheckResult> activeCheckResults = filterIgnoredChecks(allCheckResults, checkCache.checks);
      // Calculate active, ignored and total check numbers for logging
      int ignoredCheckResultCount = allCheckResults.size() - activeCheckResults.size();
      LOGGER.debug("Report statistics: {} active checks, {} ignored checks, {} total checks",
          activeCheckResults.size(), ignoredCheckResultCount, allCheckResults.size());
      // Calculate score
      double score = calculateScore(activeCheckResults, checkCache.checks);
      // The report receives only the active results; ignored results are left out entirely rather
      // than marked.
      return new ReportImpl(activeCheckResults, score);
    }
  }

  private List<CheckResult> filterIgnoredChecks(final List<CheckResult> checkResults,
                                                Map<String, Check> checkCache) {
    LOGGER.debug("filterIgnoredChecks");
    // Every result's check id has a cache entry, because createCheckCache adds one entry per
    // distinct id from this same list.
    return checkResults.stream()
        .filter(checkResult -> !isCheckOrCheckResultIgnored(checkCache.get(checkResult.getCheckId()), checkResult))
        .collect(Collectors.toList());
  }

  private boolean isCheckOrCheckResultIgnored(Check check, CheckResult checkResult) {
    // Results from unregistered checks are ignored outright, so they never reach ignoreCheckResult
    // or scoring.
    if (check instanceof UnknownCheck) {
      return true;
    }
    if (check.ignoreCheckResult(checkResult)) {
      return true;
    }
    // Example: a result r1 from check c1 is looked up first as r1.ignoreInReport and then as
    // c1.ignoreInReport; when both keys exist, the result-level key wins, even if its value is
    // false.
    String ignorePropertyForCheckResult = checkResult.getIdentifier() + ".ignoreInReport";
    String ignorePropertyForCheck = check.getIdentifier() + ".ignoreInReport";

    Map<String, Object> properties = Collections.emptyMap();
    try {
      // The configuration is read again for every result. A missing configuration or missing
      // properties gives an empty map, so nothing is ignored by configuration.
      properties = Optional.ofNullable(configurationAdminTracker.getService()
              .getConfiguration("de.solnotor.bpc.core.security.checks"))
          .map(Configuration::getProperties)
          .map(DictionaryUtil::convertToMap)
          .orElse(Collections.emptyMap());
    } catch (IOException | ServiceNotFoundException e) {
      // On failure the empty map stays in place, so the result is kept.
      LOGGER.error("Failed to get filter configuration");
    }

    //evaluate filter ignored config
    if (properties.containsKey(ignorePropertyForCheckResult)) {
      // false is the fallback passed to BoolUtil, so a value that cannot be read as a boolean
      // keeps the result.
      return BoolUtil.getBoolean(properties.get(ignorePropertyForCheckResult), false);
    } else if (properties.containsKey(ignorePropertyForCheck)) {
      return BoolUtil.getBoolean(properties.get(ignorePropertyForCheck), false);
    } else {
      return false;
    }
  }

  private double calculateScore(final List<CheckResult> checkResults, Map<String
      , Check> checkCache) {
    // Empty input returns 0.0 before any sums are taken, so no division happens.
    if (checkResults.isEmpty()) {
      LOGGER.debug("No check results available, returning score 0.0");
      return 0.0;
    }

    // Each result adds its check's maximum, so a check with two results counts twice. Example:
    // results scoring 1 and 0 from checks with maximum 1 each give 1/2 = 0.5.
    final int maxScore = checkResults.stream().mapToInt(cr -> checkCache.get(cr.getCheckId()).getMaximumScore()).sum();
    final int currentScore = checkResults.stream().mapToInt(CheckResult::getScore).sum();

    // This covers the case where every remaining check has a maximum of 0.
    if (maxScore == 0) {
      LOGGER.warn("Maximum score is 0, cannot calculate meaningful score");
      return 0.0;
    }

    final double score = (double) currentScore / maxScore;
    LOGGER.debug("Score calculation: {}/{} = {}", currentScore, maxScore, score);
    return score;
  }

  private CheckCache createCheckCache(final List<CheckResult> checkResults) {
    LOGGER.debug("Create check cache");

    Map<String, Check> checkCache = new HashMap<>();
    List<ServiceReference<Check>> serviceReferences = new ArrayList<>();
    for (CheckResult checkResult : checkResults) {
      // Each check id is resolved once; later results with the same id reuse the cached Check.
      if (!checkCache.containsKey(checkResult.getCheckId())) {
        LOGGER.debug("Resolving Check for CheckResult {}", checkResult);
        Check check = null;
        try {
          Collection<ServiceReference<Check>> refs =
              bundleContext.getServiceReferences(Check.class, "(checkIdentifier=" + checkResult.getCheckId() + ")");
          // Every found reference is recorded, so CheckCache.close can unget each one that
          // getService was called on.
          serviceReferences.addAll(refs);
          if (!refs.isEmpty()) {
            if (refs.size() > 1) {
              LOGGER.warn("Found multiple checks for checkIdentifier {}. This could be an indicator of a memory leak"
                  + " or a bug. Using first one.", checkResult.getCheckId());
            }
            // getService is called for each reference, and check keeps the service from the last
            // iteration.
            for (ServiceReference<Check> ref : refs) {
              check = bundleContext.getService(ref);
            }
          }
        } catch (Exception e) {
          // Any lookup failure leaves check null, so the id falls back to an UnknownCheck and its
          // results are later dropped.
          LOGGER.error("Could not initialize CheckResolver", e);
        }
        if (check == null) {
          check = new UnknownCheck(checkResult.getCheckId());
        }
        checkCache.put(checkResult.getCheckId(), check);
      }
    }
    return new CheckCache(bundleContext, checkCache, serviceReferences);
  }

  /**
   * Pairs the resolved checks with the references to release. close ungets each reference in turn
   * and logs any failure, so one failed release does not stop the rest.
   */
  private record CheckCache(BundleContext bundleContext, Map<String, Check> checks,
                            List<ServiceReference<Check>> serviceReferences) implements AutoCloseable {

    @Override
    public void close() {
      LOGGER.debug("release service reference for CheckCache");
      for (ServiceReference<Check> ref : serviceReferences) {
        try {
          bundleContext.ungetService(ref);
        } catch (Exception e) {
          LOGGER.error("error during unget service", e);
        }
      }
    }
  }
}
