/*
 * Scores whether the core module's bpcBaseUrl setting uses the https scheme and stores the outcome
 * as a security check result. Once the core is ready, it creates a ModuleManager tracker,
 * subscribes to updates of that setting and runs a first check. Setting updates and configuration
 * modifications each queue another run. All runs go through one single-threaded executor, so they
 * execute one at a time in submission order. A run reads the setting and awards 1 point for https
 * and 0 otherwise, including when the setting cannot be read or parsed. It then builds the result
 * and stores it unless shutdown has begun.
 */
package de.solnotor.bpc.core.security.check;

import de.solnotor.bpc.api.AbstractSettingUpdatedEventHandler;
import de.solnotor.bpc.api.BpcServicesTracker;
import de.solnotor.bpc.api.ModuleManager;
import de.solnotor.bpc.api.Setting;
import de.solnotor.bpc.api.exception.ModuleNotFoundException;
import de.solnotor.bpc.api.exception.ServiceNotFoundException;
import de.solnotor.bpc.api.security.Check;
import de.solnotor.bpc.api.security.CheckResult;
import de.solnotor.bpc.api.security.CheckResultBuilder;
import de.solnotor.bpc.core.CoreModule;
import de.solnotor.bpc.util.ThreadFactoryWithNamePrefix;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.osgi.framework.BundleContext;
import org.osgi.service.component.annotations.Modified;

public class BaseUrlHttpsCheck extends AbstractBpcSecurityCheck implements Check {

  private static final Logger LOGGER = LogManager.getLogger(BaseUrlHttpsCheck.class);

  public static final String IDENTIFIER = "BpcBaseUrlHttpsCheck";

  private static final String TAG_CORE_CONFIGURATION = "core-configuration";
  private static final String DETAIL_MESSAGE_HTTPS_USED = "bpcBaseUrl is using HTTPS";
  private static final String DETAIL_MESSAGE_HTTPS_NOT_USED = "bpcBaseUrl is using HTTP without TLS";

  /**
   * Assigned in coreReady, before the first check run is queued.
   */
  private BpcServicesTracker<ModuleManager> moduleManagerTracker;
  /**
   * A single worker thread serialises every check run, so two runs never read or store at the same
   * time.
   */
  private final ExecutorService checkExecutorService =
      Executors.newSingleThreadExecutor(new ThreadFactoryWithNamePrefix("bpc-core-base-url-https-check"));

  private static final String BASE_URL_HTTPS_CHECK_RESULT_ID = "base-url-https-check-bpc";

  private static final String DOCUMENTATION_PATH = "core/admin/operation/security-checks/bpc-base-url-https-check.html";

  public BaseUrlHttpsCheck(BundleContext bundleContext) {
    super(bundleContext);
    LOGGER.info("BaseUrlHttpsCheck check activated");
  }

  @Override
  protected void coreReady() {
    moduleManagerTracker = new BpcServicesTracker<>(bundleContext, ModuleManager.class);
    // Subscribes to changes of the bpcBaseUrl setting of module _core, the same setting that
    // isHttpsBaseUrl reads.
    eventRegistration.forModuleUpdatedEvents("_core", "bpcBaseUrl", new BpcBaseUrlUpdatedEventHandler());
    performCheckAsync();
  }

  @Override
  @Modified
  public void modified(Map<String, Object> properties) {
    LOGGER.info("Base-URL HTTPS check configuration has been modified");
    performCheckAsync();
  }

  @Override
  public void shutdownService() {
    super.shutdownService();
    BpcServicesTracker.stopAll(this);
    // shutdownNow interrupts a running check and drops queued runs that have not started.
    checkExecutorService.shutdownNow();
  }

  @Override
  public String getDescription() {
    return "Checks if the bpcBaseUrl is using HTTPS.";
  }

  @Override
  public String getIdentifier() {
    return IDENTIFIER;
  }

  private void performCheckAsync() {
    // A failure inside performCheck is only logged here; no result is stored for that run and the
    // caller is not told.
    CompletableFuture.runAsync(this::performCheck, checkExecutorService).exceptionally(ex -> {
      LOGGER.error("Failed to perform Base Url HTTPS security check asynchronously.", ex);
      return null;
    });
  }

  private void performCheck() {
    boolean isBaseUrlHttps = isHttpsBaseUrl();
    int points = isBaseUrlHttps ? 1 : 0;
    String detailMessage = isBaseUrlHttps ? DETAIL_MESSAGE_HTTPS_USED : DETAIL_MESSAGE_HTTPS_NOT_USED;
    LOGGER.debug("BPC Base Url HTTPS check result - protocol: {}, points: {}", isBaseUrlHttps ? "https" : "http",
        points);
    CheckResult checkResult = buildCheckResult(points, detailMessage);
    // A run that finishes after shutdown has begun writes nothing.
    if (!isShutdown()) {
      try {
        checkResultStorageServiceTracker.getService().storeCheckResult(checkResult);
      } catch (ServiceNotFoundException e) {
        LOGGER.error("CheckResultStorageService not found");
      }
    }
  }

  private boolean isHttpsBaseUrl() {
    final String bpcBaseUrl;
    try {
      bpcBaseUrl = (String) getCoreModule(moduleManagerTracker).getConfiguration().getSetting("bpcBaseUrl").getValue();
    } catch (ServiceNotFoundException | ModuleNotFoundException ex) {
      LOGGER.warn("Failed to read the setting 'bpcBaseUrl'. Treating as \"http\".");
      return false;
    }
    try {
      var url = new URL(bpcBaseUrl);
      return "https".equalsIgnoreCase(url.getProtocol());
    } catch (MalformedURLException e) {
      LOGGER.warn("Malformed URL (\"{}\"), failed to parse protocol. (Treat as \"http\")", bpcBaseUrl);
      return false;
    }
  }

  /**
   * Casts the module registered under _core to CoreModule; a missing ModuleManager or module
   * surfaces as the checked exceptions that isHttpsBaseUrl handles.
   */
  private static CoreModule getCoreModule(BpcServicesTracker<ModuleManager> moduleManagerTracker) throws
      ServiceNotFoundException, ModuleNotFoundException {
    return (CoreModule) moduleManagerTracker.getService().getModuleById("_core");
  }

  /**
   * Every run uses the same result id, and the maximum points come from getMaximumScore rather
   * than a constant here.
   */
  private CheckResult buildCheckResult(int points, String detailMessage) {
    return new CheckResultBuilder()
        .withCheckId(getIdentifier())
        .withCheckResultId(BASE_URL_HTTPS_CHECK_RESULT_ID)
        .withMaxPoints(getMaximumScore())
        .withPoints(points)
        .withDetailMessage(detailMessage)
        .withTags(List.of(TAG_CORE_CONFIGURATION))
        .withDocumentationPath(DOCUMENTATION_PATH)
        .build();
  }

  /**
   * Ignores the setting passed in; the queued run reads the current value again through the
   * ModuleManager.
   */
  private class BpcBaseUrlUpdatedEventHandler extends AbstractSettingUpdatedEventHandler {
    @Override
    public void processSetting(Setting setting) {
      LOGGER.info("{}.processSetting setting=...", this.getClass().getSimpleName());
      performCheckAsync();
    }
  }
}
