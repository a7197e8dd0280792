/*
 * Starts the program's core inside the OSGi framework. It reads the core configuration and brings
 * the OpenSearch indices up to date. It then creates and registers the services in dependency
 * order, loads the modules, starts background jobs and publishes the REST endpoints through CXF.
 * Each registration, shutdown hook and BpcService is recorded in a list as it is made. Most go
 * through register, which fills the lists itself; the rest are added by hand. stop replays the
 * lists: the REST server first, then the hooks, then the services and registrations in reverse
 * order, and last Karaf's JAAS configuration.
 */
package de.solnotor.bpc.core;

import de.solnotor.bpc.api.BackupManager;
import de.solnotor.bpc.api.BpcService;
import de.solnotor.bpc.api.Checker;
import de.solnotor.bpc.api.ClientSessionManager;
import de.solnotor.bpc.api.ConnectionTester;
import de.solnotor.bpc.api.CoreBundleConfiguration;
import de.solnotor.bpc.api.ModuleManager;
import de.solnotor.bpc.api.PercolatorsManager;
import de.solnotor.bpc.api.SettingValidator;
import de.solnotor.bpc.api.SystemException;
import de.solnotor.bpc.api.db.DatabaseManager;
import de.solnotor.bpc.api.deployment.DeploymentManager;
import de.solnotor.bpc.api.filestorage.FileStorageService;
import de.solnotor.bpc.api.filestorage.clients.AwsS3StorageClientCreationService;
import de.solnotor.bpc.api.filestorage.clients.AzureBlobStorageClientCreationService;
import de.solnotor.bpc.api.filestorage.clients.GoogleCloudStorageClientCreationService;
import de.solnotor.bpc.api.filestorage.clients.ObjectStorageClientPoolService;
import de.solnotor.bpc.api.opensearch.plugin.OpenSearchBpcPluginManager;
import de.solnotor.bpc.api.security.CheckResultReportService;
import de.solnotor.bpc.api.security.CheckResultStorageService;
import de.solnotor.bpc.api.service.ActionService;
import de.solnotor.bpc.api.service.ErrorResponseService;
import de.solnotor.bpc.api.service.FlowService;
import de.solnotor.bpc.api.service.HttpHeaderContentSubstitutorService;
import de.solnotor.bpc.api.service.HttpProxyService;
import de.solnotor.bpc.api.service.OpenSearchService;
import de.solnotor.bpc.api.service.QuartzSchedulerService;
import de.solnotor.bpc.api.service.StatusService;
import de.solnotor.bpc.backendconnections.BackendConnectionsModule;
import de.solnotor.bpc.core.auth.IdentityProviderInstanceType;
import de.solnotor.bpc.core.auth.IdentityProviderSettingsValidator;
import de.solnotor.bpc.core.auth.jaas.jdbc.JDBCBackingEngineFactory;
import de.solnotor.bpc.core.auth.jaas.jdbc.JDBCRealm;
import de.solnotor.bpc.core.backup.BackupManagerImpl;
import de.solnotor.bpc.core.db.DatabaseManagerImpl;
import de.solnotor.bpc.core.deployment.DeploymentImporter;
import de.solnotor.bpc.core.deployment.DeploymentManagerImpl;
import de.solnotor.bpc.core.filestorage.FileStorageInstanceType;
import de.solnotor.bpc.core.filestorage.FileStorageServiceImpl;
import de.solnotor.bpc.core.filestorage.objectstorage.AwsS3StorageClientCreationServiceImpl;
import de.solnotor.bpc.core.filestorage.objectstorage.AzureBlobStorageClientCreationServiceImpl;
import de.solnotor.bpc.core.filestorage.objectstorage.GoogleCloudStorageClientCreationServiceImpl;
import de.solnotor.bpc.core.filestorage.objectstorage.ObjectStorageClientPoolServiceImpl;
import de.solnotor.bpc.core.filestorage.resource.FileStorageEndpoint;
import de.solnotor.bpc.core.httpproxy.HttpProxyActionServiceImpl;
import de.solnotor.bpc.core.httpproxy.HttpProxyConnectionTester;
import de.solnotor.bpc.core.httpproxy.HttpProxyInstanceType;
import de.solnotor.bpc.core.httpproxy.HttpProxySecurityCheck;
import de.solnotor.bpc.core.httpproxy.HttpProxyServiceImpl;
import de.solnotor.bpc.core.license.LicenseService;
import de.solnotor.bpc.core.opensearch.OpenSearchBpcPluginManagerImpl;
import de.solnotor.bpc.core.opensearch.OpenSearchServiceImpl;
import de.solnotor.bpc.core.opensearch.migration.BpcIndicesMigrator;
import de.solnotor.bpc.core.percolators.PercolatorsManagerImpl;
import de.solnotor.bpc.core.replicator.ReplicationManager;
import de.solnotor.bpc.core.replicator.ReplicationManagerImpl;
import de.solnotor.bpc.core.replicator.ReplicationModule;
import de.solnotor.bpc.core.replicator.logger.ReplicationJobsLogService;
import de.solnotor.bpc.core.replicator.tailsync.logger.TailsyncLogService;
import de.solnotor.bpc.core.resource.BpcUserSessionFilter;
import de.solnotor.bpc.core.resource.IdentityManagementEndpoint;
import de.solnotor.bpc.core.resource.UserSessionContextProvider;
import de.solnotor.bpc.core.security.check.BaseUrlHttpsCheck;
import de.solnotor.bpc.core.security.check.CheckResultReportServiceImpl;
import de.solnotor.bpc.core.security.check.CheckResultStorageServiceImpl;
import de.solnotor.bpc.core.security.check.HttpsCheck;
import de.solnotor.bpc.core.security.check.IpPinningCheck;
import de.solnotor.bpc.core.security.check.tls.TlsCheck;
import de.solnotor.bpc.core.service.ClientSessionManagerImpl;
import de.solnotor.bpc.core.service.ErrorResponseServiceImpl;
import de.solnotor.bpc.core.service.HttpHeaderContentSubstitutorServiceImpl;
import de.solnotor.bpc.core.service.QuartzSchedulerServiceImpl;
import de.solnotor.bpc.core.service.StatusServiceImpl;
import de.solnotor.bpc.flow.FlowActionServiceImpl;
import de.solnotor.bpc.flow.FlowConnectionTester;
import de.solnotor.bpc.flow.FlowModule;
import de.solnotor.bpc.flow.FlowServiceImpl;
import de.solnotor.bpc.logservice.LogServiceModule;
import de.solnotor.bpc.logservice.LogServiceModuleInstanceSettingsValidator;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Dictionary;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

import org.apache.cxf.endpoint.Server;
import org.apache.cxf.jaxrs.JAXRSServerFactoryBean;
import org.apache.karaf.jaas.config.JaasRealm;
import org.apache.karaf.jaas.modules.BackingEngineFactory;
import org.apache.karaf.jaas.modules.impl.KarafRealm;
import org.apache.karaf.jaas.modules.properties.PropertiesBackingEngineFactory;
import org.apache.karaf.log.core.LogService;
import org.apache.karaf.log.core.internal.LogServiceImpl;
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

    /**
     * Path under which startRestServer publishes every REST resource, visible to the rest of the
     * package.
     */
    static final String REST_PATH = "/cxf/bpc";
    /**
     * PID of the Pax Web configuration; startRestServer takes host and port from it, so the REST
     * resources use the HTTP server's address.
     */
    private static final String HTTP_PID = "org.ops4j.pax.web";
    /**
     * Size of the log event buffer given to Karaf's LogServiceImpl.
     */
    private static final int LOG_EVENTS_KEPT = 500;
    /**
     * PID whose properties become the options of both JAAS realms.
     */
    private static final String JAAS_PID = "org.apache.karaf.jaas";

    /**
     * BpcServices in creation order; stop shuts them down in reverse.
     */
    private final List<BpcService> services = new ArrayList<>();
    /**
     * Every OSGi registration made, withdrawn in reverse order in stop.
     */
    private final List<ServiceRegistration<?>> registrations = new ArrayList<>();
    /**
     * Resource beans handed to CXF; filled before startRestServer, which publishes exactly these.
     */
    private final List<Object> restResources = new ArrayList<>();
    /**
     * What the REST resources, their providers, the validators and the connection testers run when the
     * program stops.
     */
    private final List<Runnable> shutdowns = new ArrayList<>();
    /**
     * Null until startRestServer returns, and null again after stop.
     */
    private Server restServer;
    /**
     * Karaf's JAAS configuration activator, run by hand: started in startJaas and stopped last in
     * stop.
     */
    private final org.apache.karaf.jaas.config.impl.Activator jaasConfigActivator = new org.apache.karaf.jaas.config.impl.Activator();

    @Override
    public void start(BundleContext context) throws Exception {
        // The configuration comes first because the OpenSearch URL below is read from it.
        CoreBundleConfigurationImpl coreConfiguration =
                new CoreBundleConfigurationImpl(readConfiguration(context, CoreBundleConfigurationImpl.PID));
        register(context, CoreBundleConfiguration.class, coreConfiguration);
        // The same object is also registered as a ManagedService under its PID, so Configuration
        // Admin delivers later changes of that PID to it.
        registrations.add(context.registerService(ManagedService.class, coreConfiguration,
                new Hashtable<>(Map.of(Constants.SERVICE_PID, CoreBundleConfigurationImpl.PID))));
        QuartzSchedulerServiceImpl quartzSchedulerService = new QuartzSchedulerServiceImpl(context);
        register(context, QuartzSchedulerService.class, quartzSchedulerService);
        // Created early because the migration, backup manager, module manager, plugin manager and
        // log services below all take it.
        OpenSearchServiceImpl openSearchService = new OpenSearchServiceImpl(context, coreConfiguration.getOpenSearchUrl());
        register(context, OpenSearchService.class, openSearchService);
        // Runs before any service that reads the indices is created; a failure here throws out of
        // start.
        migrateIndices(openSearchService);
        BackupManagerImpl backupManager = new BackupManagerImpl(openSearchService, quartzSchedulerService);
        // Initialized before it is registered, so nothing can get it from the registry before it
        // is ready.
        backupManager.initialize();
        register(context, BackupManager.class, backupManager);
        register(context, ErrorResponseService.class, new ErrorResponseServiceImpl(context));
        register(context, DatabaseManager.class, new DatabaseManagerImpl(context));
        register(context, LicenseService.class, new LicenseService());
        register(context, OpenSearchBpcPluginManager.class, new OpenSearchBpcPluginManagerImpl(openSearchService));
        // Karaf's log service gets Configuration Admin straight from the registry.
        register(context, LogService.class, new LogServiceImpl(
                context.getService(context.getServiceReference(ConfigurationAdmin.class)), LOG_EVENTS_KEPT));

        startJaas(context);
        register(context, SettingValidator.class, new IdentityProviderSettingsValidator(context));

        // Registered before the modules are loaded, and later passed to DeploymentManagerImpl.
        ModuleManagerImpl moduleManager = new ModuleManagerImpl(context, openSearchService);
        register(context, ModuleManager.class, moduleManager);
        register(context, CheckResultStorageService.class, new CheckResultStorageServiceImpl());
        register(context, CheckResultReportService.class, new CheckResultReportServiceImpl(context));
        // The checks register themselves and start on the core module's loaded event, so they are
        // created before the modules are loaded.
        services.addAll(List.of(new BaseUrlHttpsCheck(context), new HttpsCheck(context), new IpPinningCheck(context),
                new TlsCheck(context), new HttpProxySecurityCheck(context)));
        // Kept in a variable because its replication jobs start only near the end, once
        // ReplicationManager is registered.
        ReplicationModule replicationModule = new ReplicationModule();
        // Added to services after the checks, so stop shuts it down before them.
        CoreModule coreModule = new CoreModule(context, coreConfiguration);
        services.add(coreModule);
        // The backend connections module gets its instance types here: file storage, identity
        // provider and HTTP proxy.
        moduleManager.loadModules(List.of(
                coreModule,
                new BackendConnectionsModule(List.of(new FileStorageInstanceType(), new IdentityProviderInstanceType(), new HttpProxyInstanceType())),
                new FlowModule(),
                new LogServiceModule(),
                replicationModule));
        register(context, AwsS3StorageClientCreationService.class, new AwsS3StorageClientCreationServiceImpl(context));
        register(context, AzureBlobStorageClientCreationService.class, new AzureBlobStorageClientCreationServiceImpl(context));
        register(context, GoogleCloudStorageClientCreationService.class, new GoogleCloudStorageClientCreationServiceImpl(context));
        register(context, ObjectStorageClientPoolService.class, new ObjectStorageClientPoolServiceImpl(context));
        register(context, FileStorageService.class, new FileStorageServiceImpl(context));

        register(context, ClientSessionManager.class, new ClientSessionManagerImpl());
        register(context, HttpHeaderContentSubstitutorService.class, new HttpHeaderContentSubstitutorServiceImpl());
        register(context, HttpProxyService.class, new HttpProxyServiceImpl(context));
        register(context, FlowService.class, new FlowServiceImpl(context));
        // Both testers share one interface; register also queues their destroy calls for stop.
        register(context, ConnectionTester.class, new HttpProxyConnectionTester(context));
        register(context, ConnectionTester.class, new FlowConnectionTester(context));
        register(context, SettingValidator.class, new LogServiceModuleInstanceSettingsValidator(context));
        register(context, ActionService.class, new HttpProxyActionServiceImpl(context),
                Map.of(ActionService.PROPERTY_BPC_URL_HOST, BackendConnectionsModule.MODULE_ID));
        register(context, ActionService.class, new FlowActionServiceImpl(context),
                Map.of(ActionService.PROPERTY_BPC_URL_HOST, FlowModule.MODULE_ID));
        register(context, StatusService.class, new StatusServiceImpl(context));
        // Built on the module manager and backup manager created above.
        register(context, DeploymentManager.class, new DeploymentManagerImpl(moduleManager, backupManager));
        DeploymentImporter deploymentImporter = new DeploymentImporter(context);
        register(context, Checker.class, deploymentImporter);
        // The checker starts only after its Checker registration and the DeploymentManager exist,
        // and stopChecker is queued for stop.
        deploymentImporter.startChecker();
        shutdowns.add(deploymentImporter::stopChecker);

        register(context, PercolatorsManager.class, new PercolatorsManagerImpl(context));
        register(context, ReplicationJobsLogService.class, new ReplicationJobsLogService(openSearchService));
        register(context, TailsyncLogService.class, new TailsyncLogService(openSearchService));
        // Registered before the replication jobs start, and passed to them directly.
        ReplicationManagerImpl replicationManager = new ReplicationManagerImpl(context);
        register(context, ReplicationManager.class, replicationManager);
        replicationModule.startReplicationJobs(context, replicationManager);

        IdentityManagementEndpoint identityManagementEndpoint = new IdentityManagementEndpoint(context);
        // Each endpoint is started before it joins restResources, and its onShutdown is queued;
        // CXF receives the beans only when the server is created.
        identityManagementEndpoint.onStartup();
        restResources.add(identityManagementEndpoint);
        shutdowns.add(identityManagementEndpoint::onShutdown);
        FileStorageEndpoint fileStorageEndpoint = new FileStorageEndpoint(context);
        fileStorageEndpoint.onStartup();
        restResources.add(fileStorageEndpoint);
        shutdowns.add(fileStorageEndpoint::onShutdown);
        // Done last, so the endpoints become reachable only after every service above is
        // registered.
        restServer = startRestServer(context);
    }

    @Override
    public void stop(BundleContext context) {
        // The server goes first so that no request reaches a resource whose services are being
        // shut down.
        if (restServer != null) {
            restServer.destroy();
            restServer = null;
        }
        // The hooks run in the order they were added, not reversed; clearing the lists lets a
        // later start fill them afresh.
        shutdowns.forEach(Runnable::run);
        shutdowns.clear();
        restResources.clear();
        // A reversed copy, so services made later, which may use earlier ones, stop first; a
        // service that fails is logged and the rest still stop.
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
        // Registrations are withdrawn after the services have stopped, newest first.
        List<ServiceRegistration<?>> reversedRegistrations = new ArrayList<>(registrations);
        Collections.reverse(reversedRegistrations);
        reversedRegistrations.forEach(registration -> BpcService.unregister(context, registration, null));
        registrations.clear();
        // JAAS configuration stops last, after its realms were unregistered above; stop declares
        // no exceptions, so a failure is only logged.
        try {
            jaasConfigActivator.stop(context);
        } catch (Exception ex) {
            LOGGER.error("Failed to stop the JAAS configuration.", ex);
        }
    }

    /**
     * Karaf's JAAS as Karaf starts it: the JAAS configuration of the registered realms, the realm
     * {@code karaf} over {@code users.properties} of {@code karaf.etc} with the options of PID
     * {@code org.apache.karaf.jaas}, and the factory of its backing engine; beside it the realm
     * {@code jdbc} over the data source of the identity provider settings, with its factory.
     */
    private void startJaas(BundleContext context) throws Exception {
        // Karaf's JAAS configuration is running before any realm is registered.
        jaasConfigActivator.start(context);
        Map<String, Object> jaasOptions = new HashMap<>();
        // Null when the PID has no properties yet; both realms then get empty options.
        Dictionary<String, Object> jaasConfiguration = readConfiguration(context, JAAS_PID);
        if (jaasConfiguration != null) {
            // Copies the dictionary into the map form that both realm constructors take.
            Collections.list(jaasConfiguration.keys()).forEach(key -> jaasOptions.put(key, jaasConfiguration.get(key)));
        }
        // Each realm is registered next to its backing engine factory, and both realms share the
        // same options map.
        register(context, JaasRealm.class, new KarafRealm(context, jaasOptions));
        register(context, BackingEngineFactory.class, new PropertiesBackingEngineFactory());
        register(context, JaasRealm.class, new JDBCRealm(context, jaasOptions));
        register(context, BackingEngineFactory.class, new JDBCBackingEngineFactory());
    }

    /**
     * Brings the indices to the model versions this program requires, before anything reads them.
     */
    private static void migrateIndices(OpenSearchService openSearchService) throws SystemException {
        // Waits at most 60 seconds for the cluster alone; the migration starts whatever the result
        // is.
        openSearchService.waitForOpenSearch(60, null);
        BpcIndicesMigrator migrator = new BpcIndicesMigrator(openSearchService);
        // The four indices are migrated in this fixed order.
        migrator.migrateBpcConfigurationIndex();
        migrator.migrateBpcNotificationIndex();
        migrator.migrateBpcAuditlogIndex();
        migrator.migrateBpcStoreMonitorViewsIndex();
    }

    private <T> void register(BundleContext context, Class<T> serviceInterface, T service) {
        register(context, serviceInterface, service, null);
    }

    private <T> void register(BundleContext context, Class<T> serviceInterface, T service, Map<String, Object> properties) {
        // A service is recorded for stop before it is registered; one that is both a BpcService
        // and a tester or validator goes into both lists.
        if (service instanceof BpcService bpcService) {
            services.add(bpcService);
        }
        if (service instanceof ConnectionTester tester) {
            shutdowns.add(tester::destroy);
        }
        if (service instanceof SettingValidator validator) {
            shutdowns.add(validator::destroy);
        }
        // The properties are copied into a Hashtable because registerService needs a Dictionary;
        // null registers no extra properties.
        registrations.add(context.registerService(serviceInterface, service, properties == null ? null : new Hashtable<>(properties)));
    }

    private Server startRestServer(BundleContext context) throws IOException {
        Dictionary<String, Object> http = readConfiguration(context, HTTP_PID);
        String address = "http://" + http.get("org.ops4j.pax.web.listening.addresses") + ":"
                + http.get("org.osgi.service.http.port") + REST_PATH;
        JAXRSServerFactoryBean factory = new JAXRSServerFactoryBean();
        factory.setAddress(address);
        // The list itself is handed over, so its contents when create runs decide which resources
        // are published.
        factory.setServiceBeans(restResources);
        UserSessionContextProvider userSessionContextProvider = new UserSessionContextProvider(context);
        BpcUserSessionFilter userSessionFilter = new BpcUserSessionFilter(context, userSessionContextProvider);
        // Queued after the endpoints' hooks, so on stop these run after them.
        shutdowns.add(userSessionContextProvider::onShutdown);
        shutdowns.add(userSessionFilter::onShutdown);
        // Providers set on the factory apply to every resource of this server: JSON through
        // Jackson, plus the user session filter and context provider.
        factory.setProviders(List.of(new JacksonJsonProvider(), userSessionContextProvider, userSessionFilter));
        Server server = factory.create();
        LOGGER.info("REST resources published at {}", address);
        return server;
    }

    private static Dictionary<String, Object> readConfiguration(BundleContext context, String pid) throws IOException {
        ServiceReference<ConfigurationAdmin> reference = context.getServiceReference(ConfigurationAdmin.class);
        try {
            // getConfiguration with a null location gets or creates the configuration of the PID;
            // getProperties is null when it has none yet.
            return context.getService(reference).getConfiguration(pid, null).getProperties();
        } finally {
            // Releases the service use taken by getService, even when the lookup throws.
            context.ungetService(reference);
        }
    }
}
