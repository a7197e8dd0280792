package de.solnotor.bpc.core;

import de.solnotor.bpc.api.BackupManager;
import de.solnotor.bpc.api.BpcService;
import de.solnotor.bpc.api.CoreBundleConfiguration;
import de.solnotor.bpc.api.ModuleManager;
import de.solnotor.bpc.api.PercolatorsManager;
import de.solnotor.bpc.api.SystemException;
import de.solnotor.bpc.api.db.DatabaseManager;
import de.solnotor.bpc.api.service.ErrorResponseService;
import de.solnotor.bpc.api.service.OpenSearchService;
import de.solnotor.bpc.api.service.QuartzSchedulerService;
import de.solnotor.bpc.backendconnections.BackendConnectionsModule;
import de.solnotor.bpc.core.backup.BackupManagerImpl;
import de.solnotor.bpc.core.db.DatabaseManagerImpl;
import de.solnotor.bpc.core.filestorage.FileStorageInstanceType;
import de.solnotor.bpc.core.opensearch.OpenSearchServiceImpl;
import de.solnotor.bpc.core.opensearch.migration.BpcIndicesMigrator;
import de.solnotor.bpc.core.percolators.PercolatorsManagerImpl;
import de.solnotor.bpc.core.replicator.ReplicationManager;
import de.solnotor.bpc.core.replicator.ReplicationManagerImpl;
import de.solnotor.bpc.core.replicator.ReplicationModule;
import de.solnotor.bpc.core.replicator.logger.ReplicationJobsLogService;
import de.solnotor.bpc.core.replicator.tailsync.logger.TailsyncLogService;
import de.solnotor.bpc.core.service.ErrorResponseServiceImpl;
import de.solnotor.bpc.core.service.QuartzSchedulerServiceImpl;
import de.solnotor.bpc.flow.FlowModule;
import de.solnotor.bpc.logservice.LogServiceModule;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Dictionary;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

import org.apache.cxf.endpoint.Server;
import org.apache.cxf.jaxrs.JAXRSServerFactoryBean;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.Constants;
import org.osgi.framework.ServiceReference;
import org.osgi.framework.ServiceRegistration;
import org.osgi.service.cm.ConfigurationAdmin;
import org.osgi.service.cm.ManagedService;

import com.fasterxml.jackson.jaxrs.json.JacksonJsonProvider;

/**
 * Creates and registers the program's services and publishes its REST resources; on stop undoes
 * all of it in reverse order.
 */
public class CoreActivator implements BundleActivator {

    private static final Logger LOGGER = LogManager.getLogger(CoreActivator.class);

    static final String REST_PATH = "/cxf/bpc";
    private static final String HTTP_PID = "org.ops4j.pax.web";

    private final List<BpcService> services = new ArrayList<>();
    private final List<ServiceRegistration<?>> registrations = new ArrayList<>();
    private final List<Object> restResources = new ArrayList<>();
    private Server restServer;

    @Override
    public void start(BundleContext context) throws Exception {
        CoreBundleConfigurationImpl coreConfiguration =
                new CoreBundleConfigurationImpl(readConfiguration(context, CoreBundleConfigurationImpl.PID));
        register(context, CoreBundleConfiguration.class, coreConfiguration);
        registrations.add(context.registerService(ManagedService.class, coreConfiguration,
                new Hashtable<>(Map.of(Constants.SERVICE_PID, CoreBundleConfigurationImpl.PID))));
        QuartzSchedulerServiceImpl quartzSchedulerService = new QuartzSchedulerServiceImpl(context);
        register(context, QuartzSchedulerService.class, quartzSchedulerService);
        OpenSearchServiceImpl openSearchService = new OpenSearchServiceImpl(context, coreConfiguration.getOpenSearchUrl());
        register(context, OpenSearchService.class, openSearchService);
        migrateIndices(openSearchService);
        BackupManagerImpl backupManager = new BackupManagerImpl(openSearchService, quartzSchedulerService);
        backupManager.initialize();
        register(context, BackupManager.class, backupManager);
        register(context, ErrorResponseService.class, new ErrorResponseServiceImpl(context));
        register(context, DatabaseManager.class, new DatabaseManagerImpl(context));

        ModuleManagerImpl moduleManager = new ModuleManagerImpl(context, openSearchService);
        register(context, ModuleManager.class, moduleManager);
        ReplicationModule replicationModule = new ReplicationModule();
        moduleManager.loadModules(List.of(
                new CoreModule(),
                new BackendConnectionsModule(List.of(new FileStorageInstanceType())),
                new FlowModule(),
                new LogServiceModule(),
                replicationModule));

        register(context, PercolatorsManager.class, new PercolatorsManagerImpl(context));
        register(context, ReplicationJobsLogService.class, new ReplicationJobsLogService(openSearchService));
        register(context, TailsyncLogService.class, new TailsyncLogService(openSearchService));
        ReplicationManagerImpl replicationManager = new ReplicationManagerImpl(context);
        register(context, ReplicationManager.class, replicationManager);
        replicationModule.startReplicationJobs(context, replicationManager);

        restServer = startRestServer(context);
    }

    @Override
    public void stop(BundleContext context) {
        if (restServer != null) {
            restServer.destroy();
            restServer = null;
        }
        List<ServiceRegistration<?>> reversedRegistrations = new ArrayList<>(registrations);
        Collections.reverse(reversedRegistrations);
        reversedRegistrations.forEach(registration -> BpcService.unregister(context, registration, null));
        registrations.clear();
        List<BpcService> reversedServices = new ArrayList<>(services);
        Collections.reverse(reversedServices);
        for (BpcService service : reversedServices) {
            try {
                service.shutdownService();
            } catch (RuntimeException ex) {
                LOGGER.error("Failed to shut down {}.", service.getClass().getName(), ex);
            }
        }
        services.clear();
    }

    /**
     * Brings the indices to the model versions this program requires, before anything reads them.
     */
    private static void migrateIndices(OpenSearchService openSearchService) throws SystemException {
        openSearchService.waitForOpenSearch(60, null);
        BpcIndicesMigrator migrator = new BpcIndicesMigrator(openSearchService);
        migrator.migrateBpcConfigurationIndex();
        migrator.migrateBpcNotificationIndex();
        migrator.migrateBpcAuditlogIndex();
        migrator.migrateBpcStoreMonitorViewsIndex();
    }

    private <T> void register(BundleContext context, Class<T> serviceInterface, T service) {
        if (service instanceof BpcService bpcService) {
            services.add(bpcService);
        }
        registrations.add(context.registerService(serviceInterface, service, null));
    }

    private Server startRestServer(BundleContext context) throws IOException {
        Dictionary<String, Object> http = readConfiguration(context, HTTP_PID);
        String address = "http://" + http.get("org.ops4j.pax.web.listening.addresses") + ":"
                + http.get("org.osgi.service.http.port") + REST_PATH;
        JAXRSServerFactoryBean factory = new JAXRSServerFactoryBean() {
            @Override
            protected void checkResources(boolean server) {
                // CXF refuses a server without resources; published anyway, it answers 404.
                if (!restResources.isEmpty()) {
                    super.checkResources(server);
                }
            }
        };
        factory.setAddress(address);
        factory.setServiceBeans(restResources);
        factory.setProviders(List.of(new JacksonJsonProvider()));
        Server server = factory.create();
        LOGGER.info("REST resources published at {}", address);
        return server;
    }

    private static Dictionary<String, Object> readConfiguration(BundleContext context, String pid) throws IOException {
        ServiceReference<ConfigurationAdmin> reference = context.getServiceReference(ConfigurationAdmin.class);
        try {
            return context.getService(reference).getConfiguration(pid, null).getProperties();
        } finally {
            context.ungetService(reference);
        }
    }
}
