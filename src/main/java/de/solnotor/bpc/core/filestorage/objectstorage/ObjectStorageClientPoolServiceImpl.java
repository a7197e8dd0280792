/*
 * Hands out object storage clients for file storage backend connections and closes provider-side
 * pooled clients when such a connection changes. A client request resolves the connection's
 * configuration via FileStorageHelper. It then picks the S3, Azure Blob or Google Cloud Storage
 * creation service by storage type, fetching that service from its OSGi service tracker with a
 * timeout. The constructor registers handlers for update and delete events of "file_storage"
 * backend connections, and shutdownService stops the trackers and removes those handlers.
 */
package de.solnotor.bpc.core.filestorage.objectstorage;

import de.solnotor.bpc.api.AbstractSettingsUpdatedEventHandler;
import de.solnotor.bpc.api.BpcService;
import de.solnotor.bpc.api.BpcServicesTracker;
import de.solnotor.bpc.api.EventRegistration;
import de.solnotor.bpc.api.ModuleManager;
import de.solnotor.bpc.api.exception.ModuleInstanceNotFoundException;
import de.solnotor.bpc.api.exception.ModuleNotFoundException;
import de.solnotor.bpc.api.exception.ServiceNotFoundException;
import de.solnotor.bpc.api.filestorage.FileStorageConfiguration;
import de.solnotor.bpc.api.filestorage.clients.AwsS3StorageClientCreationService;
import de.solnotor.bpc.api.filestorage.clients.AzureBlobStorageClientCreationService;
import de.solnotor.bpc.api.filestorage.clients.ClosableObjectStorageClient;
import de.solnotor.bpc.api.filestorage.clients.GoogleCloudStorageClientCreationService;
import de.solnotor.bpc.api.filestorage.clients.ObjectStorageClient;
import de.solnotor.bpc.api.filestorage.clients.ObjectStorageClientPoolService;
import de.solnotor.bpc.api.filestorage.exception.FileStoreConnectionException;
import de.solnotor.bpc.api.filestorage.exception.enums.FileStorageOperation;
import de.solnotor.bpc.api.filestorage.exception.enums.FileStorageTypes;
import de.solnotor.bpc.core.filestorage.misc.FileStorageHelper;
import de.solnotor.bpc.util.StringUtil;

import java.util.Objects;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.osgi.framework.BundleContext;
import org.osgi.service.event.Event;

public class ObjectStorageClientPoolServiceImpl implements ObjectStorageClientPoolService, BpcService {

    private final static Logger LOGGER = LogManager.getLogger(ObjectStorageClientPoolServiceImpl.class);

    private final BundleContext bundleContext;

    private final BpcServicesTracker<GoogleCloudStorageClientCreationService> googleCloudStorageClientCreationServiceTracker;
    private final BpcServicesTracker<AzureBlobStorageClientCreationService> azureBlobStorageClientCreationServiceTracker;
    private final BpcServicesTracker<AwsS3StorageClientCreationService> awsS3StorageClientCreationServiceTracker;
    private final BpcServicesTracker<ModuleManager> moduleManagerTracker;

    private final EventRegistration eventRegistration;

    /**
     * Seconds passed to each tracker's getService call when a creation service is fetched.
     */
    private final static int SERVICE_TRACKER_TIMEOUT_SECONDS = 3;

    public ObjectStorageClientPoolServiceImpl(BundleContext bundleContext) {
        this.bundleContext = bundleContext;
        this.moduleManagerTracker = new BpcServicesTracker<>(bundleContext, ModuleManager.class);
        this.googleCloudStorageClientCreationServiceTracker = new BpcServicesTracker<>(bundleContext, GoogleCloudStorageClientCreationService.class);
        this.azureBlobStorageClientCreationServiceTracker = new BpcServicesTracker<>(bundleContext, AzureBlobStorageClientCreationService.class);
        this.awsS3StorageClientCreationServiceTracker = new BpcServicesTracker<>(bundleContext, AwsS3StorageClientCreationService.class);

        // The handlers are registered once per instance here and removed only in shutdownService.
        // Updates use the filtering subclass; deletions use the base handler.
        this.eventRegistration = new EventRegistration(bundleContext);
        this.eventRegistration.forModuleInstanceUpdatedEvents("backendconnection", "file_storage", new FileStorageConnectionUpdatedEventHandler());
        this.eventRegistration.forModuleInstanceDeletedEvents("backendconnection", "file_storage", new FileStorageConnectionEventHandler());
    }

    @Override
    public BundleContext getBundleContext() {
        return this.bundleContext;
    }

    @Override
    public void shutdownService() {
        // Stops every tracker tied to this service, then removes the event handlers registered in
        // the constructor.
        BpcServicesTracker.stopAll(this);
        this.eventRegistration.unregisterAllEventHandler();
    }

    @Override
    public ObjectStorageClient getObjectStorageClient(String backendConnectionId) throws FileStoreConnectionException, ModuleNotFoundException, ModuleInstanceNotFoundException, ServiceNotFoundException {
        // The configuration is resolved first, so an unknown connection id fails with
        // ModuleInstanceNotFoundException before any creation service is fetched.
        var fileStorageConfig = FileStorageHelper.getFileStorageConnectionConfig(moduleManagerTracker, backendConnectionId);
        return getObjectStorageClient(backendConnectionId, fileStorageConfig);
    }

    /**
     * Chooses the provider by the configuration's storage type string and passes the connection id
     * and that provider's settings to its creation service. Example: "azureBlobStorage" uses the
     * Azure endpoint URL, account name and key, while a value such as "ftp" reaches the default
     * branch and throws FileStoreConnectionException tagged UNKNOWN. A null storage type makes the
     * string switch throw NullPointerException.
     */
    private ClosableObjectStorageClient getObjectStorageClient(String connectionId, FileStorageConfiguration configuration) throws FileStoreConnectionException {

        try {
            return switch (configuration.getStorageType()) {
                case "s3" -> {
                    var awsS3ClientCreationService = this.awsS3StorageClientCreationServiceTracker.getService(SERVICE_TRACKER_TIMEOUT_SECONDS);
                    yield awsS3ClientCreationService.getAwsS3StorageClient(connectionId, configuration.getAwsEndpointUrl(), configuration.getAwsRegion(),
                            configuration.isAwsAutomaticAuth(), configuration.getAwsCredentialsKey(), configuration.getAwsCredentialsSecret());
                }

                case "azureBlobStorage" -> {
                    var azureClientCreationService = this.azureBlobStorageClientCreationServiceTracker.getService(SERVICE_TRACKER_TIMEOUT_SECONDS);
                    yield azureClientCreationService.getAzureBlobStorageClient(connectionId, configuration.getAzureEndpointUrl(), configuration.getAzureAccountName(), configuration.getAzureAccountKey());
                }

                case "googleCloudStorage" -> {
                    var googleClientCreationService = this.googleCloudStorageClientCreationServiceTracker.getService(SERVICE_TRACKER_TIMEOUT_SECONDS);
                    yield googleClientCreationService.getGoogleCloudStorageClient(connectionId, configuration.getGoogleCloudProjectId(), configuration.getGoogleCloudServiceAccountJson(), configuration.getGoogleCloudHost());
                }
                default ->
                        throw new FileStoreConnectionException(new IllegalArgumentException("Invalid storage type: " + configuration.getStorageType()), FileStorageTypes.UNKNOWN, FileStorageOperation.ESTABLISH_CONNECTION);

            };
        }
        catch (ServiceNotFoundException e){
            // A creation service that cannot be fetched is reported as a connection failure for
            // this storage type, so callers of this method handle a single checked exception type.
            throw new FileStoreConnectionException(e, configuration.getStorageTypeEnum(), FileStorageOperation.ESTABLISH_CONNECTION);
        }
    }

    @Override
    public void testObjectStorageConnection(FileStorageConfiguration configuration) throws Exception {
        // Builds a client with a null connection id; try-with-resources closes it even when the
        // probe call fails. Returning normally signals success, and any error from the probe call
        // reaches the caller.
        try (ClosableObjectStorageClient client = getObjectStorageClient(null, configuration)) {

            var defaultBucket = configuration.getDefaultBucket();

            // Without a default bucket the probe lists all buckets. With one, it lists files in
            // that bucket, which checks access to the configured bucket itself.
            if (StringUtil.isNullOrEmpty(defaultBucket)) {
                client.listBuckets();
            } else {
                client.listBucketFiles(defaultBucket, null, 5);
            }
        }
    }

    /**
     * Closes the pooled client of the connection named by the event's moduleInstanceId property,
     * choosing the creation service by that connection's current storage type. Any failure, such
     * as an unknown connection id or a creation service that cannot be fetched, is logged and does
     * not leave processEvent.
     */
    private class FileStorageConnectionEventHandler extends AbstractSettingsUpdatedEventHandler {

        @Override
        public void processEvent(Event event) {
            LOGGER.info("{}.processEvent event=...", this.getClass().getSimpleName());

            var backendConnectionId = (String) event.getProperty("moduleInstanceId");

            try{
                var configuration = FileStorageHelper.getFileStorageConnectionConfig(moduleManagerTracker, backendConnectionId);

                // There is no default branch, so an unrecognised storage type closes nothing and
                // logs nothing.
                switch (configuration.getStorageType()){
                    case "s3" -> {
                        var awsS3ClientCreationService = awsS3StorageClientCreationServiceTracker.getService(SERVICE_TRACKER_TIMEOUT_SECONDS);
                        awsS3ClientCreationService.closePooledClient(backendConnectionId);
                    }

                    case "azureBlobStorage" -> {
                        var azureClientCreationService = azureBlobStorageClientCreationServiceTracker.getService(SERVICE_TRACKER_TIMEOUT_SECONDS);
                        azureClientCreationService.closePooledClient(backendConnectionId);
                    }

                    case "googleCloudStorage" -> {
                        var googleClientCreationService = googleCloudStorageClientCreationServiceTracker.getService(SERVICE_TRACKER_TIMEOUT_SECONDS);
                        googleClientCreationService.closePooledClient(backendConnectionId);
                    }
                }
            } catch(Exception ex) {
                LOGGER.error("Failed to close the pooled client of the file storage connection '{}'.", backendConnectionId, ex);
            }
        }
    }

    /**
     * Used for update events; it reuses the closing logic and only adds an event filter.
     */
    private class FileStorageConnectionUpdatedEventHandler extends FileStorageConnectionEventHandler {

        @Override
        protected boolean canProcessEvent(Event event) {

            var settingName = event.getProperty("settingName");
            if (settingName != null && Objects.equals(settingName, "fileStorageDownloadThroughBpc")){
                return false;
            }
            return true;
        }

    }

}
