/*
 * A connection's settings become an S3 client plus a presigner, wrapped in the storage client
 * interface the file store uses. Credentials come from the SDK's default chain when automaticAuth
 * is set, otherwise from the given key pair, and region and endpoint are applied only when
 * non-empty. Every SDK failure is rethrown as FileStoreConnectionException tagged AWS_S3 and the
 * failing operation, and the base class pools the built clients per connection id.
 */
package de.solnotor.bpc.core.filestorage.objectstorage;

import de.solnotor.bpc.api.filestorage.FileStoreItem;
import de.solnotor.bpc.api.filestorage.ObjectStorageFileInformation;
import de.solnotor.bpc.api.filestorage.ObjectStorageFileListingItem;
import de.solnotor.bpc.api.filestorage.ObjectStorageFileStream;
import de.solnotor.bpc.api.filestorage.clients.AwsS3StorageClientCreationService;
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
import java.time.Duration;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.util.Base64;
import java.util.HexFormat;
import java.util.List;

import org.osgi.framework.BundleContext;

import software.amazon.awssdk.auth.credentials.AwsBasicCredentials;
import software.amazon.awssdk.auth.credentials.AwsCredentialsProvider;
import software.amazon.awssdk.auth.credentials.DefaultCredentialsProvider;
import software.amazon.awssdk.auth.credentials.StaticCredentialsProvider;
import software.amazon.awssdk.core.sync.RequestBody;
import software.amazon.awssdk.http.urlconnection.UrlConnectionHttpClient;
import software.amazon.awssdk.regions.Region;
import software.amazon.awssdk.services.s3.S3Client;
import software.amazon.awssdk.services.s3.S3ClientBuilder;
import software.amazon.awssdk.services.s3.S3Configuration;
import software.amazon.awssdk.services.s3.model.Bucket;
import software.amazon.awssdk.services.s3.model.ChecksumMode;
import software.amazon.awssdk.services.s3.model.GetObjectRequest;
import software.amazon.awssdk.services.s3.model.HeadObjectResponse;
import software.amazon.awssdk.services.s3.model.S3Exception;
import software.amazon.awssdk.services.s3.model.S3Object;
import software.amazon.awssdk.services.s3.presigner.S3Presigner;

/**
 * Creates the clients of Amazon S3 and S3-compatible servers (AWS SDK v2); with an endpoint URL
 * the client addresses that server with path-style requests.
 */
public class AwsS3StorageClientCreationServiceImpl extends AbstractStorageClientCreationService
        implements AwsS3StorageClientCreationService {

    public AwsS3StorageClientCreationServiceImpl(BundleContext bundleContext) {
        super(bundleContext);
    }

    @Override
    public ClosableObjectStorageClient getAwsS3StorageClient(String connectionId, String endpointUrl, String region,
            boolean automaticAuth, String accessKey, String secretKey) throws FileStoreConnectionException {
        // The lambda runs only when the pool has no client for connectionId, so a later call with
        // the same id but other settings still gets the first client.
        return getClient(connectionId, () -> {
            try {
                // One credentials provider is shared by client and presigner, so signed URLs and
                // direct requests use the same identity.
                AwsCredentialsProvider credentials = automaticAuth ? DefaultCredentialsProvider.builder().build()
                        : StaticCredentialsProvider.create(AwsBasicCredentials.create(accessKey, secretKey));
                S3ClientBuilder clientBuilder = S3Client.builder().credentialsProvider(credentials)
                        .httpClient(UrlConnectionHttpClient.create());
                S3Presigner.Builder presignerBuilder = S3Presigner.builder().credentialsProvider(credentials);
                // Without a region the SDK resolves one itself; if it finds none, build() throws
                // and the failure is reported as ESTABLISH_CONNECTION.
                if (!StringUtil.isNullOrEmpty(region)) {
                    clientBuilder.region(Region.of(region));
                    presignerBuilder.region(Region.of(region));
                }
                if (!StringUtil.isNullOrEmpty(endpointUrl)) {
                    // Path-style puts the bucket in the path (endpoint/bucket/key) rather than the
                    // host name; client and presigner are set alike, so both address the server
                    // the same way.
                    clientBuilder.endpointOverride(URI.create(endpointUrl)).forcePathStyle(true);
                    presignerBuilder.endpointOverride(URI.create(endpointUrl))
                            .serviceConfiguration(S3Configuration.builder().pathStyleAccessEnabled(true).build());
                }
                return new AwsS3StorageClient(clientBuilder.build(), presignerBuilder.build());
            } catch (RuntimeException ex) {
                throw new FileStoreConnectionException(ex, FileStorageTypes.AWS_S3, FileStorageOperation.ESTABLISH_CONNECTION);
            }
        });
    }

    /**
     * Owns one S3 client and one presigner and closes both in close.
     */
    private static class AwsS3StorageClient implements ClosableObjectStorageClient {

        private final S3Client s3;
        private final S3Presigner presigner;

        AwsS3StorageClient(S3Client s3, S3Presigner presigner) {
            this.s3 = s3;
            this.presigner = presigner;
        }

        /**
         * Tags an SDK error with the backend and the operation, so callers can tell which call
         * failed.
         */
        private static FileStoreConnectionException failure(Exception cause, FileStorageOperation operation) {
            return new FileStoreConnectionException(cause, FileStorageTypes.AWS_S3, operation);
        }

        @Override
        public ObjectStorageFileStream getFileAsStream(FileStoreItem item) throws FileStoreConnectionException {
            try {
                // The response is itself the body stream; the caller must close the returned
                // stream to free the connection.
                var response = s3.getObject(request -> request.bucket(item.getObjectStoreReference().bucket())
                        .key(item.getObjectStoreReference().fileKey()));
                return new ObjectStorageFileStream(response, response.response().contentLength());
            } catch (RuntimeException ex) {
                throw failure(ex, FileStorageOperation.DOWNLOAD);
            }
        }

        @Override
        public URL getPresignedDownloadURL(FileStoreItem item, boolean inline, int validityMinutes) throws FileStoreConnectionException {
            try {
                // The response overrides make the download come back with the file's name in
                // Content-Disposition and its content type, whatever was stored on the object.
                GetObjectRequest getObject = GetObjectRequest.builder().bucket(item.getObjectStoreReference().bucket())
                        .key(item.getObjectStoreReference().fileKey())
                        .responseContentDisposition(ObjectStorageClient.getContentDispositionHeader(item.getFilename(), inline))
                        .responseContentType(item.getContentType()).build();
                // Signing happens locally, so a missing object only shows when the URL is fetched;
                // e.g. validityMinutes 15 gives a URL valid for 15 minutes from signing.
                return presigner.presignGetObject(request -> request.signatureDuration(Duration.ofMinutes(validityMinutes))
                        .getObjectRequest(getObject)).url();
            } catch (RuntimeException ex) {
                throw failure(ex, FileStorageOperation.PRESIGN_URL);
            }
        }

        @Override
        public void uploadFile(UploadedFile file, String bucket, String key, String contentType) throws FileStoreConnectionException {
            // try-with-resources closes the upload stream even on failure; file.getSize() must
            // equal the stream length, since that content length is sent as is.
            try (InputStream in = file.getInputStream()) {
                s3.putObject(request -> request.bucket(bucket).key(key).contentType(contentType),
                        RequestBody.fromInputStream(in, file.getSize()));
            } catch (Exception ex) {
                throw failure(ex, FileStorageOperation.UPLOAD);
            }
        }

        @Override
        public void deleteFile(String bucket, String key) throws FileStoreConnectionException {
            try {
                s3.deleteObject(request -> request.bucket(bucket).key(key));
            } catch (RuntimeException ex) {
                throw failure(ex, FileStorageOperation.DELETE);
            }
        }

        @Override
        public ObjectStorageFileInformation getFileInformation(String bucket, String key) throws FileStoreConnectionException {
            try {
                // Checksum mode asks S3 to return stored checksums; a CRC32 is present only if the
                // object was stored with one.
                HeadObjectResponse head = s3.headObject(request -> request.bucket(bucket).key(key).checksumMode(ChecksumMode.ENABLED));
                // S3 sends the CRC32 as base64 of its 4 raw bytes, turned here into lowercase hex;
                // e.g. "AAAAAQ==" becomes "00000001".
                String crc32 = head.checksumCRC32() == null ? null
                        : HexFormat.of().formatHex(Base64.getDecoder().decode(head.checksumCRC32()));
                // The creation time stays null because the HEAD response has none; the
                // last-modified time is given in UTC.
                return new ObjectStorageFileInformation(head.contentLength(), crc32, head.contentType(), null,
                        head.lastModified() == null ? null : ZonedDateTime.ofInstant(head.lastModified(), ZoneOffset.UTC));
            } catch (S3Exception ex) {
                // A 404 means no such key (or bucket) and is reported as null instead of an error;
                // any other status fails.
                if (ex.statusCode() == 404) {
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
                return s3.listBuckets().buckets().stream().map(Bucket::name).toList();
            } catch (RuntimeException ex) {
                throw failure(ex, FileStorageOperation.LIST_BUCKETS);
            }
        }

        @Override
        public List<String> listBucketFiles(String bucket, String startAfterKey, int limit) throws FileStoreConnectionException {
            return listObjects(bucket, startAfterKey, limit).stream().map(S3Object::key).toList();
        }

        @Override
        public List<ObjectStorageFileListingItem> listBucketFilesWithInformation(String bucket, String startAfterKey, int limit)
                throws FileStoreConnectionException {
            // Listing entries carry only size and last-modified; checksum, type and creation time
            // stay null.
            return listObjects(bucket, startAfterKey, limit).stream()
                    .map(object -> new ObjectStorageFileListingItem(object.key(), new ObjectStorageFileInformation(object.size(),
                            null, null, null, object.lastModified() == null ? null
                                    : ZonedDateTime.ofInstant(object.lastModified(), ZoneOffset.UTC))))
                    .toList();
        }

        private List<S3Object> listObjects(String bucket, String startAfterKey, int limit) throws FileStoreConnectionException {
            try {
                // One ListObjectsV2 request with maxKeys set to limit and no continuation, so at
                // most limit objects come back; startAfter is exclusive, e.g. "b" over keys a, b,
                // c returns only c, and a null startAfterKey lists from the start.
                return s3.listObjectsV2(request -> request.bucket(bucket).startAfter(startAfterKey).maxKeys(limit)).contents();
            } catch (RuntimeException ex) {
                throw failure(ex, FileStorageOperation.LIST_FILES);
            }
        }

        @Override
        public void close() {
            // The presigner is closed before the client; the pool has already dropped this client
            // when closePooledClient calls this.
            presigner.close();
            s3.close();
        }
    }
}
