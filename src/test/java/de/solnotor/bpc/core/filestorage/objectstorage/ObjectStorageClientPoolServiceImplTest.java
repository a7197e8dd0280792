package de.solnotor.bpc.core.filestorage.objectstorage;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;

import de.solnotor.bpc.api.ModuleConfiguration;
import de.solnotor.bpc.api.filestorage.clients.AwsS3StorageClientCreationService;
import de.solnotor.bpc.api.filestorage.clients.ObjectStorageClient;
import de.solnotor.bpc.api.filestorage.clients.ObjectStorageClientPoolService;
import de.solnotor.bpc.api.filestorage.exception.FileStoreConnectionException;
import de.solnotor.bpc.backendconnections.BackendConnectionsModule;
import de.solnotor.bpc.core.TestProgram;
import de.solnotor.bpc.core.filestorage.FileStorageTestConnections;
import de.solnotor.bpc.core.httpproxy.TestBackend;
import de.solnotor.bpc.module.simple.SimpleSettingImpl;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.util.List;

import org.junit.jupiter.api.Test;

class ObjectStorageClientPoolServiceImplTest {

    @Test
    void keepsOneClientPerConnectionUntilItsStorageSettingsChange() throws Exception {
        ObjectStorageClientPoolService pool = TestProgram.service(ObjectStorageClientPoolService.class);
        String connectionId = FileStorageTestConnections.create("s3");
        ObjectStorageClient client = pool.getObjectStorageClient(connectionId);
        client.listBuckets();

        ModuleConfiguration configuration = FileStorageTestConnections.configuration(connectionId);
        configuration.updateSetting(new SimpleSettingImpl(configuration.getSetting("fileStorageAwsEndpointUrl"), "http://127.0.0.1:1"), true);
        ObjectStorageClient changed = client;
        for (int i = 0; i < 50 && changed == client; i++) {
            Thread.sleep(100);
            changed = pool.getObjectStorageClient(connectionId);
        }
        assertNotSame(client, changed);
        assertSame(changed, pool.getObjectStorageClient(connectionId));
        assertThrows(FileStoreConnectionException.class, changed::listBuckets);
    }

    @Test
    void deletedConnectionsLoseTheirPooledClientOneAfterTheOther() throws Exception {
        ObjectStorageClientPoolService pool = TestProgram.service(ObjectStorageClientPoolService.class);
        AbstractStorageClientCreationService s3 = (AbstractStorageClientCreationService) TestProgram.service(AwsS3StorageClientCreationService.class);
        for (String connectionId : List.of(FileStorageTestConnections.create("s3"), FileStorageTestConnections.create("s3"))) {
            pool.getObjectStorageClient(connectionId);
            assertTimeoutPreemptively(Duration.ofSeconds(10), () -> TestBackend.deleteInstance(BackendConnectionsModule.MODULE_ID, connectionId));
            assertNull(s3.getClient(connectionId, () -> null));
        }
        HttpResponse<String> files = HttpClient.newHttpClient().send(HttpRequest.newBuilder(
                URI.create(TestProgram.restBase() + "/file-storage/files?username=admin&password=admin")).build(), HttpResponse.BodyHandlers.ofString());
        assertEquals(200, files.statusCode(), files.body());
    }
}
