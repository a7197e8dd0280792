/*
 * An account name and shared key become a blob service client, wrapped in the storage client
 * interface the file store uses. Operations build a container and blob client per call and map
 * listing, download, upload, delete and SAS signing onto them. Every SDK failure is rethrown as
 * FileStoreConnectionException tagged AZURE_BLOB_STORAGE and the failing operation, and the base
 * class pools the built clients per connection id.
 */
package de.solnotor.bpc.core.filestorage.objectstorage;

import de.solnotor.bpc.api.filestorage.FileStoreItem;
import de.solnotor.bpc.api.filestorage.ObjectStorageFileInformation;
import de.solnotor.bpc.api.filestorage.ObjectStorageFileListingItem;
import de.solnotor.bpc.api.filestorage.ObjectStorageFileStream;
import de.solnotor.bpc.api.filestorage.clients.AzureBlobStorageClientCreationService;
import de.solnotor.bpc.api.filestorage.clients.ClosableObjectStorageClient;
import de.solnotor.bpc.api.filestorage.clients.ObjectStorageClient;
import de.solnotor.bpc.api.filestorage.exception.FileStoreConnectionException;
import de.solnotor.bpc.api.filestorage.exception.enums.FileStorageOperation;
import de.solnotor.bpc.api.filestorage.exception.enums.FileStorageTypes;
import de.solnotor.bpc.api.multipart.UploadedFile;
import de.solnotor.bpc.util.StringUtil;

import java.io.InputStream;
import java.net.URI;
import java.net.URL;
import java.time.OffsetDateTime;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.List;

import org.osgi.framework.BundleContext;

import com.azure.core.util.Context;
import com.azure.storage.blob.BlobClient;
import com.azure.storage.blob.BlobContainerClient;
import com.azure.storage.blob.BlobServiceClient;
import com.azure.storage.blob.BlobServiceClientBuilder;
import com.azure.storage.blob.models.BlobContainerItem;
import com.azure.storage.blob.models.BlobHttpHeaders;
import com.azure.storage.blob.models.BlobItem;
import com.azure.storage.blob.models.BlobItemProperties;
import com.azure.storage.blob.models.BlobProperties;
import com.azure.storage.blob.models.BlobStorageException;
import com.azure.storage.blob.models.ListBlobsOptions;
import com.azure.storage.blob.options.BlobParallelUploadOptions;
import com.azure.storage.blob.sas.BlobSasPermission;
import com.azure.storage.blob.sas.BlobServiceSasSignatureValues;
import com.azure.storage.common.StorageSharedKeyCredential;

/**
 * Creates the clients of Azure Blob Storage (Azure SDK); a bucket is a container. Without an
 * endpoint URL the account's endpoint in the Azure cloud is used.
 */
public class AzureBlobStorageClientCreationServiceImpl extends AbstractStorageClientCreationService
        implements AzureBlobStorageClientCreationService {

    public AzureBlobStorageClientCreationServiceImpl(BundleContext bundleContext) {
        super(bundleContext);
    }

    @Override
    public ClosableObjectStorageClient getAzureBlobStorageClient(String connectionId, String endpointUrl, String accountName,
            String accountKey) throws FileStoreConnectionException {
        // The lambda runs only when the pool has no client for connectionId, so a later call with
        // the same id but other settings gets the first client.
        return getClient(connectionId, () -> {
            try {
                String endpoint = StringUtil.isNullOrEmpty(endpointUrl) ? "https://" + accountName + ".blob.core.windows.net" : endpointUrl;
                return new AzureBlobStorageClient(new BlobServiceClientBuilder().endpoint(endpoint)
                        .credential(new StorageSharedKeyCredential(accountName, accountKey)).buildClient());
            } catch (RuntimeException ex) {
                throw new FileStoreConnectionException(ex, FileStorageTypes.AZURE_BLOB_STORAGE, FileStorageOperation.ESTABLISH_CONNECTION);
            }
        });
    }

    private static class AzureBlobStorageClient implements ClosableObjectStorageClient {

        private final BlobServiceClient service;

        AzureBlobStorageClient(BlobServiceClient service) {
            this.service = service;
        }

        /**
         * Tags an SDK error with the backend and the operation, so callers can tell which call
         * failed.
         */
        private static FileStoreConnectionException failure(Exception cause, FileStorageOperation operation) {
            return new FileStoreConnectionException(cause, FileStorageTypes.AZURE_BLOB_STORAGE, operation);
        }

        /**
         * Builds client objects only and makes no request, so a missing container or blob shows up
         * when an operation runs.
         */
        private BlobClient blob(String bucket, String key) {
            return service.getBlobContainerClient(bucket).getBlobClient(key);
        }

        /**
         * Null-tolerant because the SDK leaves absent timestamps null.
         */
        private static ZonedDateTime zoned(OffsetDateTime dateTime) {
            return dateTime == null ? null : dateTime.toZonedDateTime();
        }

        @Override
        public ObjectStorageFileStream getFileAsStream(FileStoreItem item) throws FileStoreConnectionException {
            try {
                var in = blob(item.getObjectStoreReference().bucket(), item.getObjectStoreReference().fileKey()).openInputStream();
                // The size comes from the opened stream's properties; a missing blob fails at
                // opening and is reported as DOWNLOAD.
                return new ObjectStorageFileStream(in, in.getProperties().getBlobSize());
            } catch (RuntimeException ex) {
                throw failure(ex, FileStorageOperation.DOWNLOAD);
            }
        }

        @Override
        public URL getPresignedDownloadURL(FileStoreItem item, boolean inline, int validityMinutes) throws FileStoreConnectionException {
            try {
                BlobClient blob = blob(item.getObjectStoreReference().bucket(), item.getObjectStoreReference().fileKey());
                // A service SAS with read permission only, expiring validityMinutes after now on
                // this server's clock; e.g. 60 gives a URL valid for an hour.
                BlobServiceSasSignatureValues values = new BlobServiceSasSignatureValues(OffsetDateTime.now().plusMinutes(validityMinutes),
                        new BlobSasPermission().setReadPermission(true))
                        .setContentDisposition(ObjectStorageClient.getContentDispositionHeader(item.getFilename(), inline))
                        .setContentType(item.getContentType());
                // The SAS token becomes the query string of the blob URL; Exception is caught
                // because toURL can throw MalformedURLException.
                return URI.create(blob.getBlobUrl() + "?" + blob.generateSas(values)).toURL();
            } catch (Exception ex) {
                throw failure(ex, FileStorageOperation.PRESIGN_URL);
            }
        }

        @Override
        public void uploadFile(UploadedFile file, String bucket, String key, String contentType) throws FileStoreConnectionException {
            try (InputStream in = file.getInputStream()) {
                // The stream is sent without a known length; the null argument is the timeout, so
                // the upload has no client-side time limit.
                blob(bucket, key).uploadWithResponse(new BlobParallelUploadOptions(in)
                        .setHeaders(new BlobHttpHeaders().setContentType(contentType)), null, Context.NONE);
            } catch (Exception ex) {
                throw failure(ex, FileStorageOperation.UPLOAD);
            }
        }

        @Override
        public void deleteFile(String bucket, String key) throws FileStoreConnectionException {
            try {
                // deleteIfExists makes deleting a missing blob a no-op instead of an error, so
                // repeated deletes succeed.
                blob(bucket, key).deleteIfExists();
            } catch (RuntimeException ex) {
                throw failure(ex, FileStorageOperation.DELETE);
            }
        }

        @Override
        public ObjectStorageFileInformation getFileInformation(String bucket, String key) throws FileStoreConnectionException {
            try {
                BlobProperties properties = blob(bucket, key).getProperties();
                // No checksum is read for Azure, so that field is null; creation and last-modified
                // times keep their offsets.
                return new ObjectStorageFileInformation(properties.getBlobSize(), null, properties.getContentType(),
                        zoned(properties.getCreationTime()), zoned(properties.getLastModified()));
            } catch (BlobStorageException ex) {
                // A 404 means a missing blob or container and is reported as null; any other
                // status fails.
                if (ex.getStatusCode() == 404) {
                    return null;
                }
                throw failure(ex, FileStorageOperation.FILE_INFORMATION);
            } catch (RuntimeException ex) {
                throw failure(ex, FileStorageOperation.FILE_INFORMATION);
            }
        }

        @Override
        public List<String> listBuckets() throws FileStoreConnectionException {
            try {
                // The paged result is read in full, fetching further pages as the stream is
                // consumed.
                return service.listBlobContainers().stream().map(BlobContainerItem::getName).toList();
            } catch (RuntimeException ex) {
                throw failure(ex, FileStorageOperation.LIST_BUCKETS);
            }
        }

        @Override
        public List<String> listBucketFiles(String bucket, String startAfterKey, int limit) throws FileStoreConnectionException {
            return listBlobs(bucket, startAfterKey, limit).stream().map(BlobItem::getName).toList();
        }

        @Override
        public List<ObjectStorageFileListingItem> listBucketFilesWithInformation(String bucket, String startAfterKey, int limit)
                throws FileStoreConnectionException {
            return listBlobs(bucket, startAfterKey, limit).stream().map(item -> {
                BlobItemProperties properties = item.getProperties();
                // A listing item without properties gets null information; a missing content
                // length counts as 0.
                return new ObjectStorageFileListingItem(item.getName(), properties == null ? null
                        : new ObjectStorageFileInformation(properties.getContentLength() == null ? 0L : properties.getContentLength(), null,
                                properties.getContentType(), zoned(properties.getCreationTime()), zoned(properties.getLastModified())));
            }).toList();
        }

        /**
         * Blobs come in name order; those up to startAfterKey are skipped.
         */
        private List<BlobItem> listBlobs(String bucket, String startAfterKey, int limit) throws FileStoreConnectionException {
            try {
                BlobContainerClient container = service.getBlobContainerClient(bucket);
                List<BlobItem> result = new ArrayList<>();
                // The container is paged from its first blob with page size limit, and the
                // filtering happens here; e.g. limit 2 and startAfterKey "b" over a, b, c, d skip
                // a and b and return c, d.
                for (BlobItem item : container.listBlobs(new ListBlobsOptions().setMaxResultsPerPage(limit), null)) {
                    // Checked before adding, so the loop ends at the first item after the result
                    // is full.
                    if (result.size() >= limit) {
                        break;
                    }
                    // String.compareTo orders by UTF-16 code units; a null startAfterKey keeps
                    // every blob.
                    if (startAfterKey == null || item.getName().compareTo(startAfterKey) > 0) {
                        result.add(item);
                    }
                }
                return result;
            } catch (RuntimeException ex) {
                throw failure(ex, FileStorageOperation.LIST_FILES);
            }
        }

        @Override
        public void close() {
            // The SDK's HTTP client is shared and needs no closing.
        }
    }
}
