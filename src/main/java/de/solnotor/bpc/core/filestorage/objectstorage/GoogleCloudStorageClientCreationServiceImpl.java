/*
 * Project, optional key JSON and host become a Google Cloud Storage service, wrapped in the
 * storage client interface the file store uses. Each operation works on bucket and object ids, and
 * the host is kept for signing URLs that point at the same server. Every failure is rethrown as
 * FileStoreConnectionException tagged GOOGLE_CLOUD_STORAGE and the failing operation, and the base
 * class pools the built clients per connection id.
 */
package de.solnotor.bpc.core.filestorage.objectstorage;

import de.solnotor.bpc.api.filestorage.FileStoreItem;
import de.solnotor.bpc.api.filestorage.ObjectStorageFileInformation;
import de.solnotor.bpc.api.filestorage.ObjectStorageFileListingItem;
import de.solnotor.bpc.api.filestorage.ObjectStorageFileStream;
import de.solnotor.bpc.api.filestorage.clients.ClosableObjectStorageClient;
import de.solnotor.bpc.api.filestorage.clients.GoogleCloudStorageClientCreationService;
import de.solnotor.bpc.api.filestorage.clients.ObjectStorageClient;
import de.solnotor.bpc.api.filestorage.exception.FileStoreConnectionException;
import de.solnotor.bpc.api.filestorage.exception.enums.FileStorageOperation;
import de.solnotor.bpc.api.filestorage.exception.enums.FileStorageTypes;
import de.solnotor.bpc.api.multipart.UploadedFile;
import de.solnotor.bpc.util.StringUtil;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.net.URL;
import java.nio.channels.Channels;
import java.nio.charset.StandardCharsets;
import java.time.OffsetDateTime;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.stream.StreamSupport;

import org.osgi.framework.BundleContext;

import com.google.auth.oauth2.ServiceAccountCredentials;
import com.google.cloud.NoCredentials;
import com.google.cloud.storage.Blob;
import com.google.cloud.storage.BlobId;
import com.google.cloud.storage.BlobInfo;
import com.google.cloud.storage.Bucket;
import com.google.cloud.storage.Storage;
import com.google.cloud.storage.StorageOptions;

/**
 * Creates the clients of Google Cloud Storage (Google Cloud client, JSON API). A host setting
 * points the client at another server; without a service account key the client sends no
 * credentials. Signed URLs need the key.
 */
public class GoogleCloudStorageClientCreationServiceImpl extends AbstractStorageClientCreationService
        implements GoogleCloudStorageClientCreationService {

    public GoogleCloudStorageClientCreationServiceImpl(BundleContext bundleContext) {
        super(bundleContext);
    }

    @Override
    public ClosableObjectStorageClient getGoogleCloudStorageClient(String connectionId, String projectId, String serviceAccountJson,
            String host) throws FileStoreConnectionException {
        // The lambda runs only when the pool has no client for connectionId, so a later call with
        // the same id but other settings gets the first client.
        return getClient(connectionId, () -> {
            try {
                StorageOptions.Builder options = StorageOptions.newBuilder().setProjectId(projectId);
                // A plain substring test: JSON without "private_key", e.g. "{}", quietly gives an
                // anonymous client rather than an error, while key JSON that cannot be parsed
                // fails as ESTABLISH_CONNECTION.
                if (serviceAccountJson != null && serviceAccountJson.contains("private_key")) {
                    options.setCredentials(ServiceAccountCredentials.fromStream(
                            new ByteArrayInputStream(serviceAccountJson.getBytes(StandardCharsets.UTF_8))));
                } else {
                    options.setCredentials(NoCredentials.getInstance());
                }
                if (!StringUtil.isNullOrEmpty(host)) {
                    options.setHost(host);
                }
                // host is kept so signed URLs can name the same server as the client.
                return new GoogleCloudStorageClient(options.build().getService(), host);
            } catch (Exception ex) {
                throw new FileStoreConnectionException(ex, FileStorageTypes.GOOGLE_CLOUD_STORAGE, FileStorageOperation.ESTABLISH_CONNECTION);
            }
        });
    }

    private static class GoogleCloudStorageClient implements ClosableObjectStorageClient {

        private final Storage storage;
        private final String host;

        GoogleCloudStorageClient(Storage storage, String host) {
            this.storage = storage;
            this.host = host;
        }

        /**
         * Tags an error with the backend and the operation, so callers can tell which call failed.
         */
        private static FileStoreConnectionException failure(Exception cause, FileStorageOperation operation) {
            return new FileStoreConnectionException(cause, FileStorageTypes.GOOGLE_CLOUD_STORAGE, operation);
        }

        private static ZonedDateTime zoned(OffsetDateTime dateTime) {
            return dateTime == null ? null : dateTime.toZonedDateTime();
        }

        /**
         * Google's crc32c is another checksum than CRC32, so it is not reported.
         */
        private static ObjectStorageFileInformation information(Blob blob) {
            // A missing size counts as 0; creation and update times keep their offsets.
            return new ObjectStorageFileInformation(blob.getSize() == null ? 0L : blob.getSize(), null, blob.getContentType(),
                    zoned(blob.getCreateTimeOffsetDateTime()), zoned(blob.getUpdateTimeOffsetDateTime()));
        }

        @Override
        public ObjectStorageFileStream getFileAsStream(FileStoreItem item) throws FileStoreConnectionException {
            try {
                BlobId blobId = BlobId.of(item.getObjectStoreReference().bucket(), item.getObjectStoreReference().fileKey());
                // The metadata read gives the size and shows whether the object exists; get
                // returns null for a missing object, turned into an error so it is reported as
                // DOWNLOAD.
                Blob blob = storage.get(blobId);
                if (blob == null) {
                    throw new IllegalStateException("The object " + blobId + " does not exist.");
                }
                // The content is read through a separate read channel, wrapped as a blocking
                // stream; closing the stream closes the channel.
                return new ObjectStorageFileStream(Channels.newInputStream(storage.reader(blobId)), blob.getSize());
            } catch (RuntimeException ex) {
                throw failure(ex, FileStorageOperation.DOWNLOAD);
            }
        }

        @Override
        public URL getPresignedDownloadURL(FileStoreItem item, boolean inline, int validityMinutes) throws FileStoreConnectionException {
            try {
                BlobInfo blobInfo = BlobInfo.newBuilder(item.getObjectStoreReference().bucket(), item.getObjectStoreReference().fileKey()).build();
                // V4 signing; the disposition goes in as a response-content-disposition query
                // parameter, so the download carries the file's name.
                List<Storage.SignUrlOption> options = new ArrayList<>(List.of(Storage.SignUrlOption.withV4Signature(),
                        Storage.SignUrlOption.withQueryParams(Map.of("response-content-disposition",
                                ObjectStorageClient.getContentDispositionHeader(item.getFilename(), inline)))));
                // With a custom host the URL is signed for that host, matching the server the
                // client talks to.
                if (!StringUtil.isNullOrEmpty(host)) {
                    options.add(Storage.SignUrlOption.withHostName(host));
                }
                // With NoCredentials signUrl cannot sign and throws IllegalStateException, which
                // is reported as PRESIGN_URL.
                return storage.signUrl(blobInfo, validityMinutes, TimeUnit.MINUTES, options.toArray(Storage.SignUrlOption[]::new));
            } catch (RuntimeException ex) {
                throw failure(ex, FileStorageOperation.PRESIGN_URL);
            }
        }

        @Override
        public void uploadFile(UploadedFile file, String bucket, String key, String contentType) throws FileStoreConnectionException {
            try (InputStream in = file.getInputStream()) {
                // createFrom streams the input in chunks and stores the content type on the new
                // object.
                storage.createFrom(BlobInfo.newBuilder(bucket, key).setContentType(contentType).build(), in);
            } catch (Exception ex) {
                throw failure(ex, FileStorageOperation.UPLOAD);
            }
        }

        @Override
        public void deleteFile(String bucket, String key) throws FileStoreConnectionException {
            try {
                // delete returns false for a missing object instead of throwing, so deleting twice
                // is harmless.
                storage.delete(BlobId.of(bucket, key));
            } catch (RuntimeException ex) {
                throw failure(ex, FileStorageOperation.DELETE);
            }
        }

        @Override
        public ObjectStorageFileInformation getFileInformation(String bucket, String key) throws FileStoreConnectionException {
            try {
                Blob blob = storage.get(BlobId.of(bucket, key));
                // A missing object gives null, as the other backends do.
                return blob == null ? null : information(blob);
            } catch (RuntimeException ex) {
                throw failure(ex, FileStorageOperation.FILE_INFORMATION);
            }
        }

        @Override
        public List<String> listBuckets() throws FileStoreConnectionException {
            try {
                // iterateAll fetches further pages of buckets lazily; toList reads them all.
                return StreamSupport.stream(storage.list().iterateAll().spliterator(), false).map(Bucket::getName).toList();
            } catch (RuntimeException ex) {
                throw failure(ex, FileStorageOperation.LIST_BUCKETS);
            }
        }

        @Override
        public List<String> listBucketFiles(String bucket, String startAfterKey, int limit) throws FileStoreConnectionException {
            return listBlobs(bucket, startAfterKey, limit).stream().map(Blob::getName).toList();
        }

        @Override
        public List<ObjectStorageFileListingItem> listBucketFilesWithInformation(String bucket, String startAfterKey, int limit)
                throws FileStoreConnectionException {
            return listBlobs(bucket, startAfterKey, limit).stream()
                    .map(blob -> new ObjectStorageFileListingItem(blob.getName(), information(blob))).toList();
        }

        /**
         * The start offset is inclusive, so the object named startAfterKey itself is skipped.
         */
        private List<Blob> listBlobs(String bucket, String startAfterKey, int limit) throws FileStoreConnectionException {
            try {
                // pageSize bounds each request; iterateAll still fetches further pages until the
                // loop breaks.
                List<Storage.BlobListOption> options = new ArrayList<>(List.of(Storage.BlobListOption.pageSize(limit)));
                if (startAfterKey != null) {
                    // E.g. startAfterKey "b" over a, b, c starts the listing at b, which the name
                    // check below drops, leaving c.
                    options.add(Storage.BlobListOption.startOffset(startAfterKey));
                }
                List<Blob> result = new ArrayList<>();
                for (Blob blob : storage.list(bucket, options.toArray(Storage.BlobListOption[]::new)).iterateAll()) {
                    // Checked before adding, so the loop ends at the first item after the result
                    // is full.
                    if (result.size() >= limit) {
                        break;
                    }
                    // equals against null is false, so with no startAfterKey every blob is kept.
                    if (!blob.getName().equals(startAfterKey)) {
                        result.add(blob);
                    }
                }
                return result;
            } catch (RuntimeException ex) {
                throw failure(ex, FileStorageOperation.LIST_FILES);
            }
        }

        @Override
        public void close() {
            try {
                // A failing close is swallowed, so shutdownService goes on closing the other
                // pooled clients.
                storage.close();
            } catch (Exception ex) {
                // nothing more to release
            }
        }
    }
}
