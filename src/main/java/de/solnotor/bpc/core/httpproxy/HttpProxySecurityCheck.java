/*
 * Rates every http_proxy backend connection and stores one check result per instance. Nothing
 * starts at core start. Once the backendconnection module has loaded and auto-created its
 * instances, the inner handler registers create and update listeners and queues a scan of all
 * existing configurations, and each later event queues a check of that one instance. Everything
 * runs on a single-thread executor, so checks never overlap, and results are no longer stored
 * after shutdown. Each result combines an untrusted-connection interim result with a TLS interim
 * result, and ignoreCheckResult discards results whose instance cannot be found.
 */
package de.solnotor.bpc.core.httpproxy;

import de.solnotor.bpc.api.AbstractBackendModuleLoadedAndAutoCreateModuleInstancesDoneEventHandler;
import de.solnotor.bpc.api.AbstractEventHandler;
import de.solnotor.bpc.api.BpcServicesTracker;
import de.solnotor.bpc.api.ModuleConfiguration;
import de.solnotor.bpc.api.ModuleManager;
import de.solnotor.bpc.api.Setting;
import de.solnotor.bpc.api.exception.ModuleInstanceNotFoundException;
import de.solnotor.bpc.api.exception.ModuleNotFoundException;
import de.solnotor.bpc.api.exception.ServiceNotFoundException;
import de.solnotor.bpc.api.security.AbstractCheck;
import de.solnotor.bpc.api.security.CheckResult;
import de.solnotor.bpc.backendconnections.BackendConnections;
import de.solnotor.bpc.core.security.check.AbstractBpcSecurityCheck;
import de.solnotor.bpc.util.StringUtil;
import de.solnotor.bpc.util.ThreadFactoryWithNamePrefix;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.osgi.framework.BundleContext;
import org.osgi.service.event.Event;

public class HttpProxySecurityCheck extends AbstractBpcSecurityCheck {

    private static final Logger LOGGER = LogManager.getLogger(HttpProxySecurityCheck.class);


    public static final String IDENTIFIER = "BackendConnectionHttpProxyCheck";
    /**
     * Interim scores: -1 when untrusted connections are allowed, 2 for an https base URL, and 0
     * for a base URL that is not https or cannot be parsed.
     */
    public static final AbstractCheck.InterimResult RESULT_DISABLED_CERTIFICATE_VALIDATION = new AbstractCheck.InterimResult(-1, "Disabled certificate validation");
    public static final AbstractCheck.InterimResult RESULT_TLS_ACTIVATED = new AbstractCheck.InterimResult(2, "TLS activated");
    public static final AbstractCheck.InterimResult RESULT_NO_TLS = new AbstractCheck.InterimResult(0, "No TLS used");


    private final BpcServicesTracker<ModuleManager> moduleManagerServiceTracker;
    /**
     * One worker thread, named with the prefix given in the constructor, so a full scan and
     * per-instance checks run strictly one after another. shutdownService stops it with
     * shutdownNow.
     */
    private final ExecutorService checkExecutorService;

    private static final String DOCUMENTATION_PATH = "core/admin/operation/security-checks/http-proxy-check.html";


    public HttpProxySecurityCheck(BundleContext bundleContext) {
        super(bundleContext);
        moduleManagerServiceTracker = new BpcServicesTracker<>(bundleContext, ModuleManager.class);
        checkExecutorService = Executors.newSingleThreadExecutor(new ThreadFactoryWithNamePrefix("bpc-core-http-proxy-security-check"));

        // Only the module-loaded event is registered here; the instance listeners are added by
        // that handler, after the backendconnection module has created its instances.
        eventRegistration.forBackendModuleLoadedAndAutoCreateModuleInstancesDoneEvents("backendconnection",
            new BackendConnectionsModuleLoadedAndAutoCreateModuleInstancesDoneEventHandler());
    }


    @Override
    protected void coreReady() {
        // don't call checkConfigurationsAsync() here, because the event handler handles this.
    }

    @Override
    public void shutdownService() {
        super.shutdownService();
        // shutdownNow interrupts a running check and drops queued ones; together with the
        // isShutdown checks below, this keeps late results from being stored.
        checkExecutorService.shutdownNow();
    }

    @Override
    public String getDescription() {
        return "Check the backend connections configuration of type http proxy";
    }

    @Override
    public String getIdentifier() {
        return IDENTIFIER;
    }

    @Override
    public int getMaximumScore() {
        // Equals the highest interim score used here, the 2 of RESULT_TLS_ACTIVATED.
        return 2;
    }

    /**
     * Ignore the check result if the module instance, for which the check result is,
     * is no longer in the module manager.
     *
     * @param result the result of the check
     * @return <code>true</code> if the module instance of this result does not exist or could not be looked up
     */
    @Override
    public boolean ignoreCheckResult(CheckResult result) {
        // For example, a result with a null or empty instance id is always ignored, without any
        // lookup.
        final String instanceId = result.getInstanceId();
        if (StringUtil.isNullOrEmpty(instanceId)) {
            return true;
        }

        try {
            // A lookup that returns no configuration also counts as the instance being gone.
            final ModuleConfiguration moduleConfiguration = BackendConnections.getModuleConfiguration(moduleManagerServiceTracker.getService(), instanceId);
            return moduleConfiguration == null;

        } catch (final ModuleNotFoundException e) {
            LOGGER.error("Backend connection module not found. Skipping HttpProxy CheckResult for instance '{}'.", instanceId, e);
        } catch (final ModuleInstanceNotFoundException ignore) {
            // the instance no longer exists, so the result is ignored
        } catch (final ServiceNotFoundException e) {
            LOGGER.error("ModuleManager service not found. Skipping HttpProxy CheckResult for instance '{}'.", instanceId, e);
        }

        // if it could not be checked, the result is ignored.
        return true;
    }

    private void checkConfigurationsAsync() {
        // Returns at once. An exception escaping checkConfigurations is logged by exceptionally
        // instead of vanishing with the discarded future.
        CompletableFuture.runAsync(this::checkConfigurations, checkExecutorService)
            .exceptionally(ex -> {
                LOGGER.error("Failed to perform HTTP-Proxy security check asynchronously.", ex);
                return null;
            });
    }

    private void checkConfigurations() {
        LOGGER.info("Checking configurations");

        final List<ModuleConfiguration> httpProxyConfigurations;

        try {
            // If the module or the ModuleManager is missing, the whole scan is abandoned after
            // logging.
            httpProxyConfigurations = BackendConnections.getAllModuleConfigurations(moduleManagerServiceTracker.getService(), "http_proxy");
        } catch (ModuleNotFoundException e) {
            LOGGER.error("BackendConnections-Module not found.", e);
            return;
        } catch (ServiceNotFoundException e) {
            LOGGER.error("ModuleManager-Service not found.", e);
            return;
        }

        for (ModuleConfiguration moduleConfiguration : httpProxyConfigurations) {
            // Checked before each instance, so a shutdown during a long scan stops it between two
            // instances.
            if (isShutdown()) {
                return;
            }

            checkConfiguration(moduleConfiguration);
        }
    }

    private void checkConfigurationAsync(String instanceId) {
        // Per-instance counterpart of the full scan. It is queued behind any scan already waiting
        // on the same executor.
        CompletableFuture.runAsync(() -> checkConfiguration(instanceId), checkExecutorService)
            .exceptionally(ex -> {
                LOGGER.error("Failed to perform HTTP-Proxy security check asynchronously.", ex);
                return null;
            });
    }

    private void checkConfiguration(ModuleConfiguration moduleConfigurationOfHttpProxy) {
        try {
            // The instance id is read from the allowUntrustedConnections setting. If that lookup
            // fails, the catch below logs the exception and no result is stored.
            final String instanceId = moduleConfigurationOfHttpProxy
                .getSetting("allowUntrustedConnections")
                .getInstanceId();

            // The untrusted-connection result comes first, then TLS. Untrusted allowed with an
            // https URL gives [-1 "Disabled certificate validation", 2 "TLS activated"]. Neither
            // allowed nor https gives [0 with a null message, 0 "No TLS used"].
            final List<AbstractCheck.InterimResult> interimResults = new ArrayList<>();
            interimResults.add(checkAllowUntrustedConnection(moduleConfigurationOfHttpProxy));
            interimResults.add(checkTls(moduleConfigurationOfHttpProxy));

            // The result id is the fixed prefix plus the instance id, so instance "abc" always
            // yields "backend-connection-http-proxy-abc". The instance id set here is what
            // ignoreCheckResult later looks up.
            final CheckResult checkResult = getCheckResultBuilderFromInterimResults(interimResults)
                .withCheckResultId("backend-connection-http-proxy-" + instanceId)
                .withTags(List.of("backend-connection", "http-proxy", instanceId))
                .withModuleId("backendconnection")
                .withInstanceId(instanceId)
                .withDocumentationPath(DOCUMENTATION_PATH)
                .build();

            LOGGER.info("HTTP Proxy configuration check result: {}", checkResult);
            // Skips storing when shutdown happened while the result was being built.
            if (!isShutdown()) {
                checkResultStorageServiceTracker.getService().storeCheckResult(checkResult);
            }
        } catch (Exception e) {
            LOGGER.error("Failed to check configuration", e);
        }
    }

    private void checkConfiguration(String instanceId) {
        // Null or empty ids are dropped without a lookup or a log entry.
        if (StringUtil.isNullOrEmpty(instanceId)) {
            return;
        }

        try {
            // Lookup failures are logged and produce no result. Anything thrown inside the check
            // itself is already caught there.
            final ModuleConfiguration moduleConfiguration = BackendConnections.getModuleConfiguration(moduleManagerServiceTracker.getService(), instanceId);
            checkConfiguration(moduleConfiguration);

        } catch (final ModuleNotFoundException e) {
            LOGGER.error("Backend connection module not found.", e);
        } catch (final ModuleInstanceNotFoundException e) {
            LOGGER.error("Backend connection with the instance ID {} not found.", instanceId, e);
        } catch (final ServiceNotFoundException e) {
            LOGGER.error("ModuleManager service not found.", e);
        }

    }

    private AbstractCheck.InterimResult checkAllowUntrustedConnection(ModuleConfiguration moduleConfiguration) {
        final Setting allowUntrustedConnectionSetting = moduleConfiguration.getSetting("allowUntrustedConnections");
        // Only a true value produces the -1 result and a warning; false yields a neutral 0 with no
        // message.
        if (allowUntrustedConnectionSetting.getSettingValue().asBoolean()) {
            LOGGER.warn("Backend Connection (Type {}, ID {}) is allowed to use untrusted connections", "http_proxy", allowUntrustedConnectionSetting.getInstanceId());
            return RESULT_DISABLED_CERTIFICATE_VALIDATION;
        }

        return new AbstractCheck.InterimResult(0, null);
    }

    private AbstractCheck.InterimResult checkTls(ModuleConfiguration moduleConfiguration) {
        if (useSecureConnection(moduleConfiguration)) {
            return RESULT_TLS_ACTIVATED;
        } else {
            return RESULT_NO_TLS;
        }
    }

    private boolean useSecureConnection(ModuleConfiguration moduleConfiguration) {
        String urlString = null;

        try {
            urlString = moduleConfiguration.getSettingValue("connectionBaseUrl").asString();

            final URL url = new URL(urlString);
            return "https".equalsIgnoreCase(url.getProtocol());
        } catch (MalformedURLException e) {
            // Builds a label for the warning: module name "Proxy A" with instance id "abc" becomes
            // "Proxy A (abc)". Without a module_name setting the label stays empty.
            String httpProxyName = "";
            Setting nameSetting = moduleConfiguration.getSetting("module_name");
            if (nameSetting != null) {
                httpProxyName = nameSetting.getSettingValue().asString();

                final String instanceId = nameSetting.getInstanceId();
                if (!StringUtil.isNullOrEmpty(instanceId)) {
                    httpProxyName = String.format("%s (%s)", httpProxyName, instanceId);
                }
            }

            LOGGER.warn("Cannot parse protocol from URL ('{}') for HTTP-Proxy {}. (Treat as \"no tls\")", urlString, httpProxyName);
        }

        // Reached only after a parse failure.
        return false;
    }

    private class BackendConnectionsModuleLoadedAndAutoCreateModuleInstancesDoneEventHandler extends AbstractBackendModuleLoadedAndAutoCreateModuleInstancesDoneEventHandler {
        @Override
        public void processModule(de.solnotor.bpc.api.Module module) {
            LOGGER.info("{}.processEvent event=...", this.getClass().getSimpleName());

            // Created and updated http_proxy instances get the same handler type, and each event
            // queues a check of just that instance.
            eventRegistration.forModuleInstanceCreatedEvents("backendconnection", "http_proxy", new ModuleInstanceChangedEventHandler());
            eventRegistration.forModuleInstanceUpdatedEvents("backendconnection", "http_proxy", new ModuleInstanceChangedEventHandler());

            // The full scan covers instances that already existed before the listeners were
            // registered.
            checkConfigurationsAsync();
        }
    }

    private class ModuleInstanceChangedEventHandler extends AbstractEventHandler {
        @Override
        protected void processEvent(Event event) {
            LOGGER.debug("{}.processEvent event=...", this.getClass().getSimpleName());

            // The event's moduleInstanceId property is converted to a string, and the check itself
            // runs on the check executor.
            final String moduleInstanceId = event.getProperty("moduleInstanceId").toString();
            checkConfigurationAsync(moduleInstanceId);
        }
    }
}
