package de.solnotor.bpc.core.filestorage;

import de.solnotor.bpc.api.ModuleConfiguration;
import de.solnotor.bpc.api.ModuleManager;
import de.solnotor.bpc.backendconnections.BackendConnectionsModule;
import de.solnotor.bpc.core.TestProgram;
import de.solnotor.bpc.core.httpproxy.TestBackend;
import de.solnotor.bpc.module.simple.SimpleSettingImpl;

import java.net.URI;
import java.security.KeyPairGenerator;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Map;

import com.azure.storage.blob.BlobServiceClientBuilder;
import com.azure.storage.common.StorageSharedKeyCredential;
import com.google.cloud.NoCredentials;
import com.google.cloud.storage.BucketInfo;
import com.google.cloud.storage.StorageOptions;

import software.amazon.awssdk.auth.credentials.AwsBasicCredentials;
import software.amazon.awssdk.auth.credentials.StaticCredentialsProvider;
import software.amazon.awssdk.http.urlconnection.UrlConnectionHttpClient;
import software.amazon.awssdk.regions.Region;
import software.amazon.awssdk.services.s3.S3Client;

/**
 * Creates file_storage backend connections to the local storage servers of .ci/run, each with a
 * new bucket of its own that the connection has as its default bucket.
 */
public final class FileStorageTestConnections {

    static final String S3_URL = "http://127.0.0.1:9090";
    static final String AZURITE_URL = "http://127.0.0.1:10000/devstoreaccount1";
    static final String AZURITE_ACCOUNT = "devstoreaccount1";
    /** Azurite's published development account key. */
    static final String AZURITE_KEY = "Eby8vdM02xNOcqFlqUwJPLlmEtlCDXJ1OUzFT50uSRZ6IFsuFq2UVErCz4I6tq/K1SZFPTOtr/KBHBeksoGMGw==";
    static final String GCS_URL = "http://127.0.0.1:4443";

    private FileStorageTestConnections() {
    }

    /**
     * Creates a connection of the storage type with a new default bucket and returns its id.
     */
    public static String create(String storageType) throws Exception {
        String bucket = "bucket-" + System.nanoTime();
        Map<String, Object> settings = new LinkedHashMap<>();
        settings.put("fileStorageType", storageType);
        settings.put("fileStorageDefaultBucket", bucket);
        switch (storageType) {
            case "s3" -> {
                settings.put("fileStorageAwsEndpointUrl", S3_URL);
                settings.put("fileStorageAwsCloudRegion", "us-east-1");
                settings.put("fileStorageAwsCredentialsKey", "key");
                settings.put("fileStorageAwsCredentialsSecret", "secret");
                try (S3Client s3 = S3Client.builder().endpointOverride(URI.create(S3_URL)).forcePathStyle(true)
                        .region(Region.US_EAST_1).httpClient(UrlConnectionHttpClient.create())
                        .credentialsProvider(StaticCredentialsProvider.create(AwsBasicCredentials.create("key", "secret"))).build()) {
                    s3.createBucket(request -> request.bucket(bucket));
                }
            }
            case "azureBlobStorage" -> {
                settings.put("fileStorageAzureEndpointUrl", AZURITE_URL);
                settings.put("fileStorageAzureAccountName", AZURITE_ACCOUNT);
                settings.put("fileStorageAzureAccountKey", AZURITE_KEY);
                new BlobServiceClientBuilder().endpoint(AZURITE_URL).credential(new StorageSharedKeyCredential(AZURITE_ACCOUNT, AZURITE_KEY))
                        .buildClient().createBlobContainer(bucket);
            }
            case "googleCloudStorage" -> {
                settings.put("fileStorageGoogleCloudProjectId", "bpc-test");
                settings.put("fileStorageGoogleCloudHost", GCS_URL);
                settings.put("fileStorageGoogleCloudServiceAccountJson", serviceAccount());
                StorageOptions.newBuilder().setProjectId("bpc-test").setHost(GCS_URL).setCredentials(NoCredentials.getInstance())
                        .build().getService().create(BucketInfo.of(bucket));
            }
            default -> throw new IllegalArgumentException(storageType);
        }
        return TestBackend.createInstance(BackendConnectionsModule.MODULE_ID, FileStorageInstanceType.NAME, settings);
    }

    public static ModuleConfiguration configuration(String connectionId) throws Exception {
        return TestProgram.service(ModuleManager.class).getModuleByClass(BackendConnectionsModule.class)
                .getModuleInstanceById(connectionId).getConfiguration();
    }

    public static void setDownloadThroughBpc(String connectionId, boolean enabled) throws Exception {
        ModuleConfiguration configuration = configuration(connectionId);
        configuration.updateSetting(new SimpleSettingImpl(configuration.getSetting("fileStorageDownloadThroughBpc"), enabled), true);
    }

    /**
     * A service account key made here, so that the client can sign URLs; its token URI is the
     * stand-in's.
     */
    private static Map<String, Object> serviceAccount() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        String pem = "-----BEGIN PRIVATE KEY-----\n"
                + Base64.getMimeEncoder(64, "\n".getBytes()).encodeToString(generator.generateKeyPair().getPrivate().getEncoded())
                + "\n-----END PRIVATE KEY-----\n";
        Map<String, Object> account = new LinkedHashMap<>();
        account.put("type", "service_account");
        account.put("project_id", "bpc-test");
        account.put("private_key_id", "test-key");
        account.put("private_key", pem);
        account.put("client_email", "bpc-test@bpc-test.iam.gserviceaccount.com");
        account.put("client_id", "1");
        account.put("token_uri", GCS_URL + "/token");
        return account;
    }
}
