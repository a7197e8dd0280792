/*
 * Scores whether plain HTTP is switched off in the Pax Web configuration and stores the outcome as
 * a security check result. When the core is ready, it registers a ConfigurationListener and runs a
 * first check. Updates to the org.ops4j.pax.web configuration and modifications of this
 * component's configuration each queue another run. All runs go through one single-threaded
 * executor, so they execute one at a time in submission order. A run gives 1 point when HTTP is
 * disabled and 0 when it is enabled, unset or unreadable, and it stores the result unless shutdown
 * has begun.
 */
package de.solnotor.bpc.core.security.check;

import de.solnotor.bpc.api.BpcService;
import de.solnotor.bpc.api.exception.ServiceNotFoundException;
import de.solnotor.bpc.api.security.Check;
import de.solnotor.bpc.api.security.CheckResult;
import de.solnotor.bpc.api.security.CheckResultBuilder;
import de.solnotor.bpc.util.BoolUtil;
import de.solnotor.bpc.util.ThreadFactoryWithNamePrefix;

import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceRegistration;
import org.osgi.service.cm.ConfigurationEvent;
import org.osgi.service.cm.ConfigurationListener;
import org.osgi.service.component.annotations.Modified;

public class HttpsCheck extends AbstractBpcSecurityCheck implements Check {

  private static final Logger LOGGER = LogManager.getLogger(HttpsCheck.class);

  public static final String IDENTIFIER = "HttpsCheck";

  private static final String TAG_CORE_CONFIGURATION = "core-configuration";
  private static final String DETAIL_MESSAGE_HTTP_DISABLED = "HTTP is disabled";
  private static final String DETAIL_MESSAGE_HTTP_ENABLED =
      "HTTP (without TLS) is enabled - this should be disabled and users should reach BPC via HTTPS. (Set org"
          + ".osgi.service.http.enabled to false)";

  /**
   * Set in coreReady and unregistered in shutdownService.
   */
  private ServiceRegistration<ConfigurationListener> coreConfigurationListenerRegistration;
  /**
   * A single worker thread serialises runs triggered by coreReady, modified and configuration
   * events.
   */
  private final ExecutorService checkExecutorService =
      Executors.newSingleThreadExecutor(new ThreadFactoryWithNamePrefix("bpc-core-https-check"));

  // Constants for Pax Web configuration
  private static final String PAX_WEB_HTTP_ENABLED_KEY = "org.osgi.service.http.enabled";
  private static final String ORG_OPS_4_J_PAX_WEB_PID = "org.ops4j.pax.web";

  private static final String HTTPS_CHECK_RESULT_ID = "https-check-bpc";

  private static final String DOCUMENTATION_PATH = "core/admin/operation/security-checks/https-check.html";

  public HttpsCheck(BundleContext bundleContext) {
    super(bundleContext);
    LOGGER.info("HttpsCheck check activated");
  }

  @Override
  protected void coreReady() {
    this.coreConfigurationListenerRegistration =
        bundleContext.registerService(ConfigurationListener.class, new ConfigurationListenerImpl(this), null);
    performCheckAsync();
  }

  @Override
  @Modified
  public void modified(Map<String, Object> properties) {
    LOGGER.info("HTTPS check configuration has been modified");
    performCheckAsync();
  }

  @Override
  public void shutdownService() {
    super.shutdownService();
    // Unregisters the listener so configuration events stop triggering runs, then interrupts any
    // running check and drops queued ones.
    BpcService.unregister(bundleContext, coreConfigurationListenerRegistration, ConfigurationListener.class);
    checkExecutorService.shutdownNow();
  }

  @Override
  public String getDescription() {
    return "Checks if HTTP is disabled and only HTTPS is available.";
  }

  @Override
  public String getIdentifier() {
    return IDENTIFIER;
  }

  private void performCheckAsync() {
    CompletableFuture.runAsync(this::performCheck, checkExecutorService).exceptionally(ex -> {
      LOGGER.error("Failed to perform HTTPS security check asynchronously.", ex);
      return null;
    });
  }

  private void performCheck() {
    boolean isHttpDisabled = isHttpDisabled();
    // Example: org.osgi.service.http.enabled=false makes isHttpDisabled true and gives 1 point,
    // while true or an absent key gives 0.
    int points = isHttpDisabled ? 1 : 0;
    String detailMessage = isHttpDisabled ? DETAIL_MESSAGE_HTTP_DISABLED : DETAIL_MESSAGE_HTTP_ENABLED;
    LOGGER.debug("HTTP check result - disabled: {}, points: {}", isHttpDisabled, points);
    CheckResult checkResult = buildCheckResult(points, detailMessage);
    if (!isShutdown()) {
      try {
        checkResultStorageServiceTracker.getService().storeCheckResult(checkResult);
      } catch (ServiceNotFoundException e) {
        LOGGER.error("CheckResultStorageService not found");
      }
    }
  }

  private boolean isHttpDisabled() {
    try {
      // An absent key reads as enabled through the default true passed to BoolUtil. Any exception
      // in this lookup chain is caught below.
      boolean isHttpEnabled = BoolUtil.getBoolean(configurationAdminTracker.getService()
              .getConfiguration(ORG_OPS_4_J_PAX_WEB_PID)
              .getProcessedProperties(null)
              .get(PAX_WEB_HTTP_ENABLED_KEY),
          true);

      return !isHttpEnabled;

    } catch (Exception e) {
      // Any failure, including a missing ConfigurationAdmin, is scored as HTTP enabled, meaning 0
      // points.
      LOGGER.error("Failed to read the core configuration.", e);
      return false;
    }
  }

  /**
   * Every run uses the same result id and the core-configuration tag, with maximum points taken
   * from getMaximumScore.
   */
  private CheckResult buildCheckResult(int points, String detailMessage) {
    return new CheckResultBuilder()
        .withCheckId(getIdentifier())
        .withCheckResultId(HTTPS_CHECK_RESULT_ID)
        .withMaxPoints(getMaximumScore())
        .withPoints(points)
        .withDetailMessage(detailMessage)
        .withTags(List.of(TAG_CORE_CONFIGURATION))
        .withDocumentationPath(DOCUMENTATION_PATH)
        .build();
  }

  /**
   * Holds an explicit reference to the check it notifies. Only CM_UPDATED events for the
   * org.ops4j.pax.web PID queue a run, so deletions, location changes and other PIDs are ignored.
   */
  private static class ConfigurationListenerImpl implements ConfigurationListener {

    private final HttpsCheck check;

    public ConfigurationListenerImpl(HttpsCheck check) {
      this.check = check;
    }

    @Override
    public void configurationEvent(ConfigurationEvent configurationEvent) {
      LOGGER.debug("configurationEvent: {}", configurationEvent);
      if (configurationEvent.getType() == ConfigurationEvent.CM_UPDATED
          && ORG_OPS_4_J_PAX_WEB_PID.equals(configurationEvent.getPid())) {
        check.performCheckAsync();
      }
    }
  }
}
