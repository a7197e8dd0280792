/*
 * Compares the protocols and cipher suites of the JVM's default SSLContext with a recommendation
 * profile loaded from a bundled JSON resource. The two comparisons can each earn one point. The
 * profile name comes from the component property mozillaTlsRecommendationType. It is lower-cased
 * and falls back to intermediate when it is unknown. A run starts when the core is ready or the
 * component is modified, and executes on a single-thread executor. Each run reloads the
 * recommendations, turns the two interim results into a CheckResult through the base class, and
 * stores it unless the service has shut down. Any exception during a run is logged, and nothing is
 * stored for that run.
 */
package de.solnotor.bpc.core.security.check.tls;

import com.fasterxml.jackson.databind.ObjectMapper;

import de.solnotor.bpc.api.security.Check;
import de.solnotor.bpc.api.security.CheckResult;
import de.solnotor.bpc.core.security.check.AbstractBpcSecurityCheck;
import de.solnotor.bpc.util.ObjectMapperPool;
import de.solnotor.bpc.util.ThreadFactoryWithNamePrefix;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLParameters;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.osgi.framework.BundleContext;
import org.osgi.service.component.annotations.Modified;

public class TlsCheck extends AbstractBpcSecurityCheck implements Check {

	private static final Logger LOGGER = LogManager.getLogger(TlsCheck.class);
	public static final String IDENTIFIER = "TlsCheck";

	public static final String RECOMMENDATIONS_FILE = "mozilla_tls_recommendations.json";
	public static final String RECOMMENDATION_TYPE_MODERN = "modern";
	public static final String RECOMMENDATION_TYPE_INTERMEDIATE = "intermediate";
	public static final String RECOMMENDATION_TYPE_OLD = "old";

	private static final String TLS_CHECK_RESULT_ID = "tls-default";
	private static final String DOCUMENTATION_PATH = "core/admin/operation/security-checks/tls-check.html";

	private static final List<String> KNOWN_RECOMMENDATION_TYPES = List.of(
			RECOMMENDATION_TYPE_MODERN,
			RECOMMENDATION_TYPE_INTERMEDIATE,
			RECOMMENDATION_TYPE_OLD
	);

	/**
	 * These three fields are written by loadRecommendations at the start of each run and read by
	 * checkProtocol and checkCipherSuites later in the same run. Only the single executor thread
	 * runs these steps, so each run sees one consistent profile.
	 */
	private String mozillaTlsRecommendationType;
	private ConfigurationProfile configurationProfile;
	private List<String> recommendedCipherSuites;

	private final ExecutorService checkExecutorService;


	public TlsCheck(BundleContext bundleContext) {
		super(bundleContext);
		LOGGER.info("Start TLS check");
		this.checkExecutorService = Executors.newSingleThreadExecutor(new ThreadFactoryWithNamePrefix("bpc-core-tls-check"));
	}

	@Override
	protected void coreReady() {
		checkTLsAsync();
	}

	@Override
	public void shutdownService() {
		super.shutdownService();
		checkExecutorService.shutdownNow();
	}

	@Override
	public String getDescription() {
		return "Checks the TLS configuration";
	}

	@Override
	public String getIdentifier() {
		return IDENTIFIER;
	}

	@Override
	public int getMaximumScore() {
		// Two points are possible: one from checkProtocol and one from checkCipherSuites.
		return 2;
	}

    @Override
    @Modified
    public void modified(final Map<String, Object> properties) {
        LOGGER.info("Configuration has been modified");
		checkTLsAsync();
    }

	private void loadRecommendations() throws IOException {
		LOGGER.debug("loadRecommendations");
		// The value is lower-cased before validation. For example, "Modern" becomes "modern" and
		// is accepted, while "strict" logs a warning and is replaced by intermediate.
		mozillaTlsRecommendationType = getProperties().getOrDefault("mozillaTlsRecommendationType", RECOMMENDATION_TYPE_INTERMEDIATE).toString();
		mozillaTlsRecommendationType = mozillaTlsRecommendationType.toLowerCase();
		if (!KNOWN_RECOMMENDATION_TYPES.contains(mozillaTlsRecommendationType)) {
			LOGGER.warn("Unknown mozillaTlsRecommendationType '{}'; using '{}' instead.",
					mozillaTlsRecommendationType, RECOMMENDATION_TYPE_INTERMEDIATE);
			mozillaTlsRecommendationType = RECOMMENDATION_TYPE_INTERMEDIATE;
		}

		// The mapper is borrowed from a shared pool and returned in the finally block, so it goes
		// back to the pool even when the resource is missing or parsing fails.
		final ObjectMapper objectMapper = ObjectMapperPool.getInstance().take();
		try (InputStream inputStream = TlsCheck.class.getClassLoader().getResourceAsStream(RECOMMENDATIONS_FILE)) {
			if (inputStream == null) {
				throw new IllegalArgumentException("Resource not found: " + RECOMMENDATIONS_FILE);
			}

			final MozillaGuideline guideline = objectMapper.readValue(inputStream, MozillaGuideline.class);
			LOGGER.debug("Mozilla Guideline Version: {}", guideline.getVersion());
			// If the JSON has no entry for the chosen profile name, the next lines throw, and
			// checkTLs logs the error without storing a result.
			this.configurationProfile = guideline.getConfigurations().get(mozillaTlsRecommendationType);
			this.recommendedCipherSuites = new ArrayList<>();
			// The recommended list merges the profile's cipherSuites with its "iana" cipher names,
			// so a JVM suite name passes if it appears in either list.
			this.recommendedCipherSuites.addAll(this.configurationProfile.getCipherSuites());
			this.recommendedCipherSuites.addAll(this.configurationProfile.getCiphers().get("iana"));
		} finally {
			if(objectMapper != null) ObjectMapperPool.getInstance().restore(objectMapper);
		}
	}

	private void checkTLsAsync() {
		CompletableFuture.runAsync(this::checkTLs, checkExecutorService)
				.exceptionally(ex -> {
					LOGGER.error("Failed to perform TLS check asynchronously.", ex);
					return null;
				});
	}

	private void checkTLs() {
		LOGGER.debug("checkTLs");
		try {
			loadRecommendations();

			final List<InterimResult> interimResults = new ArrayList<>();
    		// The JVM default context is used, so the check reflects the default enabled protocols
    		// and suites rather than any per-connection settings.
    		final SSLContext sslContext = SSLContext.getDefault();
    		final SSLParameters sslParameters = sslContext.getDefaultSSLParameters();
    		interimResults.add(checkProtocol(sslParameters));
    		interimResults.add(checkCipherSuites(sslParameters.getCipherSuites()));

			// The interim results are passed in a fixed order, protocols first and then cipher
			// suites, to the base-class builder, which derives the points and messages.
			final CheckResult checkResult = getCheckResultBuilderFromInterimResults(interimResults)
					.withCheckResultId(TLS_CHECK_RESULT_ID)
					.withTags(List.of("tls"))
					.withDocumentationPath(DOCUMENTATION_PATH)
					.build();

			LOGGER.debug("TLS check result: {}", checkResult);

			if(!isShutdown()) {
				checkResultStorageServiceTracker.getService().storeCheckResult(checkResult);
			}
		} catch (Exception e) {
			LOGGER.error("Error while checking SSLContext", e);
		}
	}

	private InterimResult checkProtocol(SSLParameters sslParameters) {
		LOGGER.debug("checkProtocol sslParameters");

		final List<String> recommendedProtocols = configurationProfile.getTlsVersions();
		final List<String> configuredProtocols = Arrays.asList(sslParameters.getProtocols());

		LOGGER.debug("recommendedProtocols = {}", recommendedProtocols);
		LOGGER.debug("configuredProtocols = {}", configuredProtocols);

		// A recommended protocol that is not enabled is only logged and costs no points.
		final List<String> recommendedButNotConfigured = new ArrayList<>(recommendedProtocols);
		recommendedButNotConfigured.removeAll(configuredProtocols);

		if(!recommendedButNotConfigured.isEmpty()) {
			LOGGER.info("Recommended protocols not configured: {}", recommendedButNotConfigured);
		}

		// Only extra protocols cost the point. For example, with recommended [TLSv1.2, TLSv1.3]
		// and configured [TLSv1.3, TLSv1.2, TLSv1.1], the leftover list is [TLSv1.1] and the
		// result is 0 points. A configuration of just [TLSv1.3] still earns 1 point.
		final List<String> configuredButNotRecommended = new ArrayList<>(configuredProtocols);
		configuredButNotRecommended.removeAll(recommendedProtocols);

		if(!configuredButNotRecommended.isEmpty()) {
			LOGGER.debug("Not recommended protocols found = {}", configuredButNotRecommended);
			return new InterimResult(0, "Configured protocols don't fit the recommended protocols " + configuredButNotRecommended+" (0)");
		}

		return new InterimResult(1, "Protocols fit the recommended protocols");
	}

	private InterimResult checkCipherSuites(final String[] cipherSuites) {
		LOGGER.debug("Checking {} cipher suites", cipherSuites.length);

		final List<String> notRecommendedCipherSuites = new ArrayList<>();

		for (final String cipherSuite : cipherSuites) {
			// Matching is an exact, case-sensitive string comparison against the merged
			// recommended list.
			if (!recommendedCipherSuites.contains(cipherSuite)) {
				notRecommendedCipherSuites.add(cipherSuite);
				LOGGER.info("Cipher Suite '{}' is not recommended in Mozilla's TLS Recommendation for '{}'", cipherSuite, mozillaTlsRecommendationType);
			}
		}

		// An empty cipher suite array also reaches this branch and earns the point.
		if (notRecommendedCipherSuites.isEmpty()) {
			return new InterimResult(1, "All Cipher Suites are recommended");
		}

		final String message = String.format("Not recommended Cipher Suites for '%s' found: %s", mozillaTlsRecommendationType, notRecommendedCipherSuites);
		return new InterimResult(0, message);
	}
}
