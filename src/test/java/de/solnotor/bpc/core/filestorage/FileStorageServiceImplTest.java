package de.solnotor.bpc.core.filestorage;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.solnotor.bpc.api.ItemRestriction;
import de.solnotor.bpc.api.SystemException;
import de.solnotor.bpc.api.auth.Organisation;
import de.solnotor.bpc.api.auth.Right;
import de.solnotor.bpc.api.auth.Role;
import de.solnotor.bpc.api.auth.UserSession;
import de.solnotor.bpc.api.filestorage.FileStorageService;
import de.solnotor.bpc.api.filestorage.FileStorageSyncDto;
import de.solnotor.bpc.api.filestorage.FileStoreItem;
import de.solnotor.bpc.api.filestorage.FileStoreItemCreateFromReferenceDto;
import de.solnotor.bpc.api.filestorage.FileStoreItemPutDto;
import de.solnotor.bpc.api.filestorage.clients.ObjectStorageClientPoolService;
import de.solnotor.bpc.api.filestorage.exception.FileStoreItemNotFoundException;
import de.solnotor.bpc.api.filestorage.exception.FileStoreItemRightsException;
import de.solnotor.bpc.api.multipart.UploadedFile;
import de.solnotor.bpc.core.TestProgram;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.zip.CRC32;

import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.StreamingOutput;

import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

class FileStorageServiceImplTest {

    private static final UserSession ALICE = new TestSession("alice", Set.of("readers"));
    private static final UserSession BOB = new TestSession("bob", Set.of());

    @ParameterizedTest
    @ValueSource(strings = {"s3", "azureBlobStorage", "googleCloudStorage"})
    void storesListsDownloadsReplacesRegistersSyncsAndDeletesFiles(String storageType) throws Exception {
        FileStorageService service = TestProgram.service(FileStorageService.class);
        String connectionId = FileStorageTestConnections.create(storageType);
        String bucket = FileStorageTestConnections.configuration(connectionId).getSettingValue("fileStorageDefaultBucket").asString();
        byte[] content = "hello file storage".getBytes(StandardCharsets.UTF_8);

        FileStoreItem item = service.createItem(file("hello.txt", "text/plain", content), null, connectionId,
                restriction(null, "readers"), restriction("alice", null), null, ALICE, true);
        assertEquals(content.length, item.getFilesize());
        assertEquals(crc32(content), item.getChecksumCrc32());
        assertEquals(bucket, item.getObjectStoreReference().bucket());

        var listed = service.getItems(0, 10, connectionId, null, "[{\"property\":\"filename\",\"direction\":\"DESC\"}]", ALICE);
        assertEquals(List.of(item.getId()), listed.getItems().stream().map(FileStoreItem::getId).toList());
        assertTrue(service.getItems(0, 10, connectionId, null, null, BOB).isEmpty());
        assertThrows(FileStoreItemRightsException.class, () -> service.getItem(item.getId(), BOB, true));

        FileStorageTestConnections.setDownloadThroughBpc(connectionId, true);
        assertArrayEquals(content, streamed(service.createDownloadResponse(item.getId(), false, ALICE)));
        FileStorageTestConnections.setDownloadThroughBpc(connectionId, false);
        Response redirect = service.createDownloadResponse(item.getId(), false, ALICE);
        assertEquals(307, redirect.getStatus());
        assertArrayEquals(content, fetch(redirect.getLocation()));

        byte[] replacement = "{\"replaced\": true, \"longer\": true}".getBytes(StandardCharsets.UTF_8);
        FileStoreItem replaced = service.updateFile(item.getId(), file("data.json", "application/json", replacement), ALICE);
        assertEquals(replacement.length, replaced.getFilesize());
        assertEquals(crc32(replacement), replaced.getChecksumCrc32());
        assertEquals("application/json", service.getItem(item.getId(), ALICE, true).getContentType());

        FileStoreItemPutDto put = new FileStoreItemPutDto();
        put.filename = "renamed.json";
        put.readRestriction = restriction("alice", null);
        service.updateItemMetadata(item.getId(), put, ALICE);
        FileStoreItem edited = service.getItem(item.getId(), ALICE, true);
        assertEquals("renamed.json", edited.getFilename());
        assertEquals("alice", edited.getReadRestriction().getUser());

        var client = TestProgram.service(ObjectStorageClientPoolService.class).getObjectStorageClient(connectionId);
        client.uploadFile(file("outside.csv", "text/csv", "a;b".getBytes(StandardCharsets.UTF_8)), bucket, "outside.csv", "text/csv");
        var reference = new FileStoreItemCreateFromReferenceDto(connectionId, null, "outside.csv", null, null, null,
                restriction(null, "readers"), restriction("alice", null));
        FileStoreItem registered = service.createItemFromReference(reference, ALICE, true, true);
        assertEquals(3, registered.getFilesize());
        assertEquals("text/csv", registered.getContentType());
        SystemException twice = assertThrows(SystemException.class, () -> service.createItemFromReference(reference, ALICE, true, true));
        assertEquals(400, twice.getErrorCode().getHttpStatus());

        client.uploadFile(file("behind.txt", "text/plain", content), bucket, "behind.txt", "text/plain");
        var synced = service.synchronize(new FileStorageSyncDto(connectionId, bucket, restriction(null, "readers"),
                restriction("alice", null)), ALICE);
        assertEquals(1, synced.totalSynced());
        // the index sync writes without waiting for the index to be refreshed
        FileStoreItem found = null;
        for (int i = 0; i < 50 && found == null; i++) {
            Thread.sleep(200);
            found = service.getItem(connectionId, bucket, "behind.txt", ALICE, true);
        }
        assertEquals("behind.txt", found.getFilename());

        service.deleteItem(item.getId(), ALICE, true, false);
        assertThrows(FileStoreItemNotFoundException.class, () -> service.getItem(item.getId(), ALICE, true));
        assertNull(client.getFileInformation(bucket, item.getId()));
        assertNotEquals(null, client.getFileInformation(bucket, "behind.txt"));
    }

    static ItemRestriction restriction(String user, String role) {
        ItemRestriction restriction = new ItemRestriction();
        restriction.setUser(user);
        restriction.setRoles(role == null ? null : List.of(role));
        return restriction;
    }

    static String crc32(byte[] content) {
        CRC32 crc = new CRC32();
        crc.update(content);
        return String.format("%08x", crc.getValue());
    }

    static byte[] fetch(URI uri) throws Exception {
        HttpResponse<byte[]> response = HttpClient.newHttpClient().send(HttpRequest.newBuilder(uri).build(),
                HttpResponse.BodyHandlers.ofByteArray());
        assertEquals(200, response.statusCode(), () -> new String(response.body(), StandardCharsets.UTF_8));
        return response.body();
    }

    private static byte[] streamed(Response response) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ((StreamingOutput) response.getEntity()).write(out);
        return out.toByteArray();
    }

    private static UploadedFile file(String name, String contentType, byte[] content) {
        return new UploadedFile() {
            @Override
            public String getFileName() {
                return name;
            }

            @Override
            public MediaType getContentType() {
                return MediaType.valueOf(contentType);
            }

            @Override
            public InputStream getInputStream() {
                return new ByteArrayInputStream(content);
            }

            @Override
            public long getSize() {
                return content.length;
            }
        };
    }

    private record TestSession(String loginName, Set<String> roleNames) implements UserSession {
        @Override
        public String getSessionId() {
            return loginName;
        }

        @Override
        public String getLoginName() {
            return loginName;
        }

        @Override
        public String getFirstName() {
            return null;
        }

        @Override
        public String getLastName() {
            return null;
        }

        @Override
        public String getEmail() {
            return null;
        }

        @Override
        public Date getExpirationDate() {
            return null;
        }

        @Override
        public Set<Organisation> getOrganisations() {
            return Set.of();
        }

        @Override
        public Set<Role> getRoles() {
            return Set.copyOf(roleNames.stream().map(Role::new).toList());
        }

        @Override
        public Set<Right> getRights() {
            return Set.of();
        }

        @Override
        public Map<String, Object> getSensitiveCustomData() {
            return Map.of();
        }

        @Override
        public void destroy() {
        }
    }
}
