/*
 * Scores whether the core configuration turns IP pinning on, and stores the result through the
 * check-result storage service. When the core is ready, it registers a configuration listener and
 * runs the check once. A component modification, or an update event for the core PID, runs it
 * again. Every run goes through one single-thread executor, so runs never overlap and execute in
 * submission order; failures are logged rather than thrown. Shutdown unregisters the listener and
 * stops the executor, and a run that finds the service shut down does not store its result.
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
import org.osgi.service.cm.Configuration;
import org.osgi.service.cm.ConfigurationEvent;
import org.osgi.service.cm.ConfigurationListener;
import org.osgi.service.component.annotations.Modified;

/**
 * Checks whether IP pinning is enabled for client sessions.
 */
public class IpPinningCheck extends AbstractBpcSecurityCheck implements Check {

	private static final Logger LOGGER = LogManager.getLogger(IpPinningCheck.class);
	public static final String IDENTIFIER = "IpPinningCheck";
	private static final String TAG_CORE_CONFIGURATION = "core-configuration";
	private static final String DETAIL_MESSAGE_ENABLED = "IP pinning is enabled";
	private static final String DETAIL_MESSAGE_DISABLED = "IP pinning is disabled - sessions are not bound to client IP addresses";

	/**
	 * Assigned in coreReady and handed to BpcService.unregister in shutdownService.
	 */
	private ServiceRegistration<ConfigurationListener> coreConfigurationListenerRegistration;
	/**
	 * One worker thread serializes the check runs, so a burst of configuration events queues runs
	 * instead of running them in parallel.
	 */
	private final ExecutorService checkExecutorService;

	private static final String IP_PINNING_CHECK_RESULT_ID = "ip-pinning-check";
	private static final String DOCUMENTATION_PATH = "core/admin/operation/security-checks/ip-pinning-check.html";

	public IpPinningCheck(BundleContext bundleContext) {
		super(bundleContext);
		LOGGER.info("IpPinningCheck check activated");
		checkExecutorService = Executors.newSingleThreadExecutor(new ThreadFactoryWithNamePrefix("bpc-core-ip-pinning-check"));
	}

	@Override
	protected void coreReady() {
		// The listener is registered with no service properties, so it receives events for every
		// configuration; ConfigurationListenerImpl filters them down to the core PID.
		coreConfigurationListenerRegistration = bundleContext.registerService(
				ConfigurationListener.class,
				new ConfigurationListenerImpl(this),
				null
		);

		performCheckAsync();
	}

	@Override
	@Modified
	public void modified(final Map<String, Object> properties) {
		LOGGER.info("IP pinning configuration has been modified");
		performCheckAsync();
	}

	@Override
	public void shutdownService() {
		super.shutdownService();
		BpcService.unregister(bundleContext, coreConfigurationListenerRegistration, ConfigurationListener.class);
		// shutdownNow interrupts a running check and drops any queued ones.
		checkExecutorService.shutdownNow();
	}

	@Override
	public String getDescription() {
		return "Checks if IP pinning is enabled for client sessions";
	}

	@Override
	public String getIdentifier() {
		return IDENTIFIER;
	}

	private void performCheckAsync() {
		// performCheck handles only ServiceNotFoundException itself; any other exception from a
		// run ends up in this handler and is logged.
		CompletableFuture.runAsync(this::performCheck, checkExecutorService)
				.exceptionally(ex -> {
					LOGGER.error("Failed to perform IP pinning security check asynchronously.", ex);
					return null;
				});
	}

	private void performCheck() {
		final boolean ipPinningEnabled = isIpPinningEnabled();
		// The score is binary: 1 point when pinning is enabled and 0 otherwise, measured against
		// getMaximumScore from the base class.
		final int points = ipPinningEnabled ? 1 : 0;
		final String detailMessage = ipPinningEnabled ? DETAIL_MESSAGE_ENABLED : DETAIL_MESSAGE_DISABLED;

		LOGGER.debug("IP pinning check result - enabled: {}, points: {}", ipPinningEnabled, points);

		final CheckResult checkResult = buildCheckResult(points, detailMessage);

		// A run that was already queued can finish after shutdown; this guard stops it from
		// writing a result.
		if (!isShutdown()) {
			try {
				checkResultStorageServiceTracker.getService().storeCheckResult(checkResult);
			} catch (ServiceNotFoundException e) {
				LOGGER.error("CheckResultStorageService not found");
			}
		}
	}

	private boolean isIpPinningEnabled() {
		try {
			// Any failure here falls back to false, including a missing ConfigurationAdmin service
			// or a missing property map, so an unreadable configuration is reported as pinning
			// disabled.
			Configuration config = configurationAdminTracker.getService().getConfiguration("de.solnotor.bpc.core");
			final Object ipPinningSetting = config.getProcessedProperties(null).get("de.solnotor.bpc.core.ipPinningCheck");

			// A missing key yields the default false and scores 0 points.
			return BoolUtil.getBoolean(ipPinningSetting, false);
		} catch (Exception e) {
			LOGGER.error("Failed to read the core configuration.", e);
			return false;
		}
	}

	private CheckResult buildCheckResult(final int points, final String detailMessage) {
		return new CheckResultBuilder()
				.withCheckId(getIdentifier())
				.withCheckResultId(IP_PINNING_CHECK_RESULT_ID)
				.withMaxPoints(getMaximumScore())
				.withPoints(points)
				.withDetailMessage(detailMessage)
				.withTags(List.of(TAG_CORE_CONFIGURATION))
				.withDocumentationPath(DOCUMENTATION_PATH)
				.build();
	}

	private static class ConfigurationListenerImpl implements ConfigurationListener {

		private final IpPinningCheck check;

		public ConfigurationListenerImpl(IpPinningCheck check) {
			this.check = check;
		}

		@Override
		public void configurationEvent(ConfigurationEvent configurationEvent) {
			LOGGER.debug("configurationEvent: {}",configurationEvent);
			// Only CM_UPDATED events for the core PID trigger a new run; deletions, location
			// changes and events for other PIDs are ignored.
			if(configurationEvent.getType() != ConfigurationEvent.CM_UPDATED || !"de.solnotor.bpc.core".equals(configurationEvent.getPid())) return;

			// Re-run the check after the core configuration has changed.
			check.performCheckAsync();
		}
	}

}
