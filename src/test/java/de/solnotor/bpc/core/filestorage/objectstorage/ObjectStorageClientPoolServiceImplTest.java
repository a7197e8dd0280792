package de.solnotor.bpc.core.filestorage.objectstorage;

import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

import de.solnotor.bpc.api.ModuleConfiguration;
import de.solnotor.bpc.api.filestorage.clients.ObjectStorageClient;
import de.solnotor.bpc.api.filestorage.clients.ObjectStorageClientPoolService;
import de.solnotor.bpc.api.filestorage.exception.FileStoreConnectionException;
import de.solnotor.bpc.core.TestProgram;
import de.solnotor.bpc.core.filestorage.FileStorageTestConnections;
import de.solnotor.bpc.module.simple.SimpleSettingImpl;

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
}
