/*
 * Answers status and health questions for the running system by reaching other OSGi services
 * through trackers, one per service type. The constructor builds all the trackers, and
 * shutdownService stops them together. buildLocalStatus resolves every tracked service and returns
 * either an admin or a user status object, and testLocalStatus reuses it purely for its
 * exceptions. The two health methods differ in failure style: the identity provider check lets
 * exceptions escape, while the OpenSearch check turns every failure into false. getCustomerInfo
 * reads customer fields from the license details.
 */
package de.solnotor.bpc.core.service;

import de.solnotor.bpc.api.BpcService;
import de.solnotor.bpc.api.BpcServicesTracker;
import de.solnotor.bpc.api.ClientSessionManager;
import de.solnotor.bpc.api.CoreBundleConfiguration;
import de.solnotor.bpc.api.ModuleManager;
import de.solnotor.bpc.api.db.DatabaseManager;
import de.solnotor.bpc.api.exception.ServiceNotFoundException;
import de.solnotor.bpc.api.opensearch.plugin.OpenSearchBpcPluginManager;
import de.solnotor.bpc.api.response.BpcCustomerInfo;
import de.solnotor.bpc.api.response.BpcStatus;
import de.solnotor.bpc.api.service.OpenSearchService;
import de.solnotor.bpc.api.service.StatusService;
import de.solnotor.bpc.core.CoreModule;
import de.solnotor.bpc.core.auth.IdentityProviderConfiguration;
import de.solnotor.bpc.core.license.LicenseService;
import de.solnotor.bpc.core.replicator.ReplicationManager;
import de.solnotor.bpc.core.resource.response.BpcStatusAdminImpl;
import de.solnotor.bpc.core.resource.response.BpcStatusUserImpl;
import de.solnotor.bpc.util.BpcTrustStore;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.util.List;
import java.util.Map;

import org.apache.karaf.log.core.LogService;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.opensearch.action.admin.cluster.health.ClusterHealthRequest;
import org.opensearch.action.admin.cluster.health.ClusterHealthResponse;
import org.opensearch.client.Node;
import org.opensearch.client.RequestOptions;
import org.opensearch.client.RestHighLevelClient;
import org.opensearch.cluster.health.ClusterHealthStatus;
import org.opensearch.common.unit.TimeValue;
import org.osgi.framework.BundleContext;

public class StatusServiceImpl implements StatusService, BpcService {

    private static final Logger LOGGER = LogManager.getLogger(StatusServiceImpl.class);

    /**
     * Used as the per-request timeout of the identity provider GET (5000 ms = 5 s); when it
     * expires, send throws HttpTimeoutException, which reaches the caller.
     */
    private static final int IDP_HEALTH_CHECK_TIMEOUT_MILLIS = 5000;

    private final BundleContext bundleContext;
    private final BpcServicesTracker<ClientSessionManager> clientSessionManagerTracker;
    private final BpcServicesTracker<ModuleManager> moduleManagerTracker;
    private final BpcServicesTracker<OpenSearchService> openSearchServiceTracker;
    private final BpcServicesTracker<ReplicationManager> replicationManagerTracker;
    private final BpcServicesTracker<DatabaseManager> databaseManagerTracker;
    private final BpcServicesTracker<CoreBundleConfiguration> coreBundleConfigurationTracker;
    private final BpcServicesTracker<OpenSearchBpcPluginManager> openSearchBpcPluginManagerTracker;
    private final BpcServicesTracker<LicenseService> licenseServiceTracker;
    private final BpcServicesTracker<LogService> karafLogServiceTracker;

    /**
     * All trackers share this bundle context; shutdownService passes this instance to
     * BpcServicesTracker.stopAll to stop them.
     */
    public StatusServiceImpl(final BundleContext bundleContext) {
        this.bundleContext = bundleContext;

        this.clientSessionManagerTracker = new BpcServicesTracker<>(bundleContext, ClientSessionManager.class);
        this.moduleManagerTracker = new BpcServicesTracker<>(bundleContext, ModuleManager.class);
        this.openSearchServiceTracker = new BpcServicesTracker<>(bundleContext, OpenSearchService.class);
        this.replicationManagerTracker = new BpcServicesTracker<>(bundleContext, ReplicationManager.class);
        this.databaseManagerTracker = new BpcServicesTracker<>(bundleContext, DatabaseManager.class);
        this.coreBundleConfigurationTracker = new BpcServicesTracker<>(bundleContext, CoreBundleConfiguration.class);
        this.openSearchBpcPluginManagerTracker = new BpcServicesTracker<>(bundleContext, OpenSearchBpcPluginManager.class);
        this.licenseServiceTracker = new BpcServicesTracker<>(bundleContext, LicenseService.class);
        this.karafLogServiceTracker = new BpcServicesTracker<>(bundleContext, LogService.class);
    }

    @Override
    public BundleContext getBundleContext() {
        return this.bundleContext;
    }

    @Override
    public void shutdownService() {
        BpcServicesTracker.stopAll(this);
    }

    @Override
    public BpcCustomerInfo getCustomerInfo() throws ServiceNotFoundException {
        LOGGER.info("getCustomerInfo");

        LicenseService licenseService = licenseServiceTracker.getService();

        Map<String, Object> details = licenseService.getLicenseDetails();
        // Customer data sits in a nested map under "other"; if that entry is absent or not a Map
        // the method returns null. Missing name entries give null fields, and a non-String value
        // makes the cast throw ClassCastException.
        Object infoMapObj = details.get("other");
        if(infoMapObj instanceof Map) {
            Map infoMap = (Map) infoMapObj;
            String companyName = (String) infoMap.get("CompanyName");
            String contactName = (String) infoMap.get("ContactPerson");

            return new BpcCustomerInfo(companyName, contactName);
        }

        return null;
    }


    @Override
    public BpcStatus buildLocalStatus(boolean fullInformation) throws ServiceNotFoundException {
        // All nine lookups run before the branch, even though the user status takes only the
        // bundle context and four services, so an exception from any lookup affects both modes.
        ModuleManager moduleManager = moduleManagerTracker.getService();
        ClientSessionManager clientSessionManager = clientSessionManagerTracker.getService();
        ReplicationManager replicationManager = replicationManagerTracker.getService();
        DatabaseManager databaseManager = databaseManagerTracker.getService();
        OpenSearchService oss = openSearchServiceTracker.getService();
        CoreBundleConfiguration coreBundleConfiguration = coreBundleConfigurationTracker.getService();
        OpenSearchBpcPluginManager openSearchBpcPluginManager = openSearchBpcPluginManagerTracker.getService();
        LicenseService licenseService = licenseServiceTracker.getService();
        LogService karafLogService = karafLogServiceTracker.getService();

        // true gives the admin view, which also gets sessions, replication, database, OpenSearch,
        // plugin manager and log service; false gives the reduced user view.
        if (fullInformation) {
            return new BpcStatusAdminImpl(bundleContext, moduleManager, coreBundleConfiguration, licenseService, clientSessionManager, replicationManager, databaseManager, oss, openSearchBpcPluginManager, karafLogService);
        } else {
            return new BpcStatusUserImpl(bundleContext, moduleManager, coreBundleConfiguration, licenseService);
        }
    }

    @Override
    public void testLocalStatus() throws ServiceNotFoundException {
        // just call the method and then check if it throws an exception or not
        this.buildLocalStatus(false);
    }

    @Override
    public boolean isIdentityProviderHealthy() throws Exception {
        ModuleManager moduleManager = moduleManagerTracker.getService();

        // The cast throws ClassCastException if the module registered as "_core" is of another
        // type.
        CoreModule coreModule = (CoreModule)moduleManager.getModuleById("_core");

        IdentityProviderConfiguration config = coreModule.getCurrentIdentityProviderConfiguration();

        if (config == null) {
            LOGGER.warn("No identity provider configuration found");
            // we consider the identity provider NOT healthy if it isn't even configured yet
            return false;
        }

        String idpHealthEndpoint = config.getIdentityProviderHealthCheckUrl();
        // A missing or empty URL counts as healthy, unlike a missing configuration, which counts
        // as unhealthy.
        if (idpHealthEndpoint == null || idpHealthEndpoint.isEmpty()) {
            LOGGER.info("No identity provider health endpoint configured. Skipping check...");
            return true;
        }

        HttpRequest req = HttpRequest.newBuilder()
                .uri(new URI(idpHealthEndpoint))
                .GET()
                .timeout(Duration.ofMillis(IDP_HEALTH_CHECK_TIMEOUT_MILLIS))
                .build();

        // A new client is built on every call, using the SSL context from BpcTrustStore instead of
        // the JVM default, so HTTPS endpoints are checked against that truststore.
        HttpClient client = HttpClient.newBuilder()
                .sslContext(BpcTrustStore.getInstance().getBpcSslContext())
                .build();

        HttpResponse<String> resp = client.send(req, HttpResponse.BodyHandlers.ofString());
        // Only exactly 200 counts; 204, or a 301 that is not followed because the client keeps the
        // default NEVER redirect policy, both give false.
        return resp.statusCode() == 200;
    }

    @Override
    public boolean isOpenSearchHealthy() {
        try {
            // The service lookup sits inside the try, so a failed lookup also ends in false
            // instead of an exception.
            RestHighLevelClient osClient = openSearchServiceTracker.getService().getClient();

            if (osClient == null) {
                LOGGER.warn("No OpenSearch client available");
                return false;
            }

            List<Node> nodes = osClient.getLowLevelClient().getNodes();

            // An empty node list means the client has no hosts to send the health request to.
            if (nodes == null || nodes.isEmpty()) {
                LOGGER.warn("No OpenSearch nodes found.");
                return false;
            }

            ClusterHealthRequest request = new ClusterHealthRequest();
            // The 30-second timeout is attached to the health request itself, separate from the
            // client's connection settings.
            request.timeout(TimeValue.timeValueSeconds(30));

            ClusterHealthResponse healths = osClient.cluster().health(request, RequestOptions.DEFAULT);
            ClusterHealthStatus clusterStatus = healths.getStatus();
            LOGGER.info("Cluster state: {}", clusterStatus);

            // Only RED is treated as unhealthy; YELLOW, where some replicas are unassigned but all
            // primaries are, still counts as healthy.
            if (clusterStatus == ClusterHealthStatus.RED) {
                return false;
            }

            return true;
        } catch (Throwable ex) {
            LOGGER.error("Exception while querying the OpenSearch state", ex);
            return false;

        }
    }
}
