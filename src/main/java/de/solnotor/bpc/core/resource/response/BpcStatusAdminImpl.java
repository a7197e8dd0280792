/*
 * Snapshot of the server state for administrators, taken entirely in the constructor on top of the
 * user-level fields of BpcStatusUserImpl. It queries the replication manager, OpenSearch, the
 * plugin manager and the Karaf log service once each. The getters only return what was captured,
 * so current values need a new instance.
 */
package de.solnotor.bpc.core.resource.response;

import de.solnotor.bpc.api.ClientSessionManager;
import de.solnotor.bpc.api.CoreBundleConfiguration;
import de.solnotor.bpc.api.ModuleManager;
import de.solnotor.bpc.api.db.DatabaseManager;
import de.solnotor.bpc.api.opensearch.plugin.OpenSearchBpcPluginManager;
import de.solnotor.bpc.api.service.OpenSearchService;
import de.solnotor.bpc.core.license.LicenseService;
import de.solnotor.bpc.core.replicator.ReplicationJob;
import de.solnotor.bpc.core.replicator.ReplicationManager;

import java.io.IOException;
import java.util.List;
import java.util.Map;

import org.apache.karaf.log.core.LogService;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.opensearch.client.RequestOptions;
import org.opensearch.client.core.MainResponse;
import org.osgi.framework.BundleContext;

/**
 * The status an administrator sees: the user's status and the server's id, its replication jobs,
 * the OpenSearch cluster with its plugins, and the log levels.
 */
public class BpcStatusAdminImpl extends BpcStatusUserImpl {

    private static final Logger LOGGER = LogManager.getLogger(BpcStatusAdminImpl.class);

    private final String serverUUID;
    private final List<String> replicationJobIds;
    private final String openSearchClusterName;
    private final String openSearchVersion;
    private final Map<String, String> openSearchPlugins;
    private final Map<String, String> logLevels;

    public BpcStatusAdminImpl(BundleContext bundleContext, ModuleManager moduleManager,
            CoreBundleConfiguration coreBundleConfiguration, LicenseService licenseService,
            ClientSessionManager clientSessionManager, ReplicationManager replicationManager,
            DatabaseManager databaseManager, OpenSearchService openSearchService,
            OpenSearchBpcPluginManager openSearchBpcPluginManager, LogService karafLogService) {
        super(bundleContext, moduleManager, coreBundleConfiguration, licenseService);
        this.serverUUID = coreBundleConfiguration.getServerUUID();
        // Only the job ids are kept, in the order getJobs returns them, as an unmodifiable list.
        this.replicationJobIds = replicationManager.getJobs().stream().map(ReplicationJob::getId).toList();
        String clusterName = null;
        String version = null;
        // A live info request to OpenSearch; if it fails, the rest of the status is still built.
        try {
            MainResponse info = openSearchService.getClient().info(RequestOptions.DEFAULT);
            clusterName = info.getClusterName();
            version = info.getVersion().getNumber();
        } catch (IOException | RuntimeException ex) {
            LOGGER.warn("OpenSearch could not be asked for the status.", ex);
        }
        this.openSearchClusterName = clusterName;
        this.openSearchVersion = version;
        // The plugin and log level lookups are not inside the try, so an exception from either
        // fails the whole constructor.
        this.openSearchPlugins = openSearchBpcPluginManager.getInstalledPlugins();
        // Asked with "ALL", so the map covers every logger the Karaf log service reports, not a
        // single one.
        this.logLevels = karafLogService.getLevel("ALL");
    }

    public String getServerUUID() {
        return serverUUID;
    }

    public List<String> getReplicationJobIds() {
        return replicationJobIds;
    }

    public String getOpenSearchClusterName() {
        return openSearchClusterName;
    }

    public String getOpenSearchVersion() {
        return openSearchVersion;
    }

    public Map<String, String> getOpenSearchPlugins() {
        return openSearchPlugins;
    }

    public Map<String, String> getLogLevels() {
        return logLevels;
    }
}
