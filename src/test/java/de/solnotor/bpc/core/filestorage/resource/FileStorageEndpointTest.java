package de.solnotor.bpc.core.filestorage.resource;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.solnotor.bpc.api.filestorage.clients.ObjectStorageClient;
import de.solnotor.bpc.api.filestorage.clients.ObjectStorageClientPoolService;
import de.solnotor.bpc.api.multipart.UploadedFile;
import de.solnotor.bpc.core.TestProgram;
import de.solnotor.bpc.core.filestorage.FileStorageTestConnections;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.zip.CRC32;

import javax.ws.rs.core.MediaType;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

class FileStorageEndpointTest {

    private static final HttpClient HTTP = HttpClient.newHttpClient();
    private static final ObjectMapper JSON = new ObjectMapper();
    private static final String READ = "{\"roles\":[\"filestorage_reader\"]}";
    private static final String WRITE = "{\"user\":\"filestorage\"}";
    private static String uploader;
    private static String outsider;

    record Answer(int status, byte[] body, HttpResponse<byte[]> response) {
        JsonNode json() throws Exception {
            return JSON.readTree(body);
        }

        String text() {
            return new String(body, StandardCharsets.UTF_8);
        }
    }

    /**
     * Logs in as the program's users do; the uploader and the outsider are created, and the
     * uploader gets its role and rights, through the identity management of the program.
     */
    @BeforeAll
    static void login() throws Exception {
        TestProgram.identityProvider();
        String admin = session("admin", "admin");
        post(admin, "/im/users", "{\"id\":\"filestorage\",\"password\":\"filestorage\"}");
        post(admin, "/im/users", "{\"id\":\"outsider\",\"password\":\"outsider\"}");
        post(admin, "/im/users/filestorage/roles", "{\"id\":\"filestorage_reader\"}");
        for (String right : new String[] {"FILE_STORAGE_UPLOAD", "FILE_STORAGE_INDEXING"}) {
            post(admin, "/im/users/filestorage/rights", "{\"id\":\"" + right + "\"}");
        }
        uploader = session("filestorage", "filestorage");
        outsider = session("outsider", "outsider");
    }

    @AfterAll
    static void deleteUsers() throws Exception {
        String admin = session("admin", "admin");
        for (String user : new String[] {"filestorage", "outsider"}) {
            assertEquals(200, call("DELETE", "/im/users/" + user, admin).status());
        }
    }

    private static void post(String session, String path, String json) throws Exception {
        Answer answer = call("POST", path, session, "application/json", HttpRequest.BodyPublishers.ofString(json));
        assertEquals(200, answer.status(), answer.text());
    }

    @ParameterizedTest
    @ValueSource(strings = {"s3", "azureBlobStorage", "googleCloudStorage"})
    void storesFilesOverRest(String storageType) throws Exception {
        String connectionId = FileStorageTestConnections.create(storageType);
        String bucket = FileStorageTestConnections.configuration(connectionId).getSettingValue("fileStorageDefaultBucket").asString();
        byte[] content = "hello file storage".getBytes(StandardCharsets.UTF_8);

        Answer uploaded = upload("POST", "/file-storage/upload", uploader, "hello.txt", "text/plain", content,
                "backendConnectionId", connectionId, "readRestriction", READ, "writeRestriction", WRITE);
        assertEquals(200, uploaded.status(), uploaded.text());
        String id = uploaded.json().get("item").get("id").asText();
        assertEquals(crc32(content), uploaded.json().get("item").get("checksumCrc32").asText());

        String sort = URLEncoder.encode("[{\"property\":\"filename\",\"direction\":\"DESC\"}]", StandardCharsets.UTF_8);
        Answer list = call("GET", "/file-storage/files?backendConnectionId=" + connectionId + "&start=0&limit=5&sort=" + sort, uploader);
        assertEquals(200, list.status(), list.text());
        assertEquals(id, list.json().get("items").get(0).get("id").asText());
        assertEquals(0, call("GET", "/file-storage/files?backendConnectionId=" + connectionId, outsider).json().get("items").size());
        assertEquals(403, call("GET", "/file-storage/file/" + id, outsider).status());

        FileStorageTestConnections.setDownloadThroughBpc(connectionId, true);
        Answer streamed = call("GET", "/file-storage/download/" + id, uploader);
        assertEquals(200, streamed.status());
        assertArrayEquals(content, streamed.body());
        FileStorageTestConnections.setDownloadThroughBpc(connectionId, false);
        Answer redirect = call("GET", "/file-storage/download/" + id, uploader);
        assertEquals(307, redirect.status(), redirect.text());
        assertArrayEquals(content, fetch(redirect.response().headers().firstValue("Location").orElseThrow()));
        Answer downloadUrl = call("GET", "/file-storage/download-url/" + id, uploader);
        assertArrayEquals(content, fetch(downloadUrl.json().get("url").asText()));

        byte[] replacement = "{\"replaced\": true}".getBytes(StandardCharsets.UTF_8);
        Answer replaced = upload("PUT", "/file-storage/upload/" + id, uploader, "data.json", "application/json", replacement);
        assertEquals(200, replaced.status(), replaced.text());
        JsonNode item = call("GET", "/file-storage/file/" + id, uploader).json();
        assertEquals(replacement.length, item.get("filesize").asLong());
        assertEquals(crc32(replacement), item.get("checksumCrc32").asText());
        assertEquals("application/json", item.get("contentType").asText());

        Answer edited = call("PUT", "/file-storage/file/" + id, uploader, "application/json",
                HttpRequest.BodyPublishers.ofString("{\"filename\":\"renamed.json\",\"readRestriction\":{\"user\":\"filestorage\"}}"));
        assertEquals(200, edited.status(), edited.text());
        item = call("GET", "/file-storage/file/" + id, uploader).json();
        assertEquals("renamed.json", item.get("filename").asText());
        assertEquals("filestorage", item.get("readRestriction").get("user").asText());

        ObjectStorageClient client = TestProgram.service(ObjectStorageClientPoolService.class).getObjectStorageClient(connectionId);
        client.uploadFile(file("a;b"), bucket, "outside.csv", "text/csv");
        String reference = "{\"backendConnectionId\":\"" + connectionId + "\",\"fileKey\":\"outside.csv\",\"readRestriction\":"
                + READ + ",\"writeRestriction\":" + WRITE + "}";
        Answer registered = call("POST", "/file-storage/existing-file", uploader, "application/json", HttpRequest.BodyPublishers.ofString(reference));
        assertEquals(200, registered.status(), registered.text());
        assertEquals(3, registered.json().get("item").get("filesize").asLong());
        assertEquals(400, call("POST", "/file-storage/existing-file", uploader, "application/json",
                HttpRequest.BodyPublishers.ofString(reference)).status());

        client.uploadFile(file("behind"), bucket, "behind.txt", "text/plain");
        Answer synced = call("POST", "/file-storage/index", uploader, "application/json", HttpRequest.BodyPublishers.ofString(
                "{\"backendConnectionId\":\"" + connectionId + "\",\"bucket\":\"" + bucket + "\",\"readRestriction\":" + READ
                + ",\"writeRestriction\":" + WRITE + "}"));
        assertEquals(200, synced.status(), synced.text());
        assertEquals(1, synced.json().get("totalSynced").asLong());
        // behind.txt, outside.csv, renamed.json: the index sync writes without waiting for a refresh
        assertEquals("outside.csv", secondByFilename(connectionId, 3).get("filename").asText());

        assertEquals(204, call("DELETE", "/file-storage/file/" + id, uploader).status());
        assertEquals(404, call("GET", "/file-storage/file/" + id, uploader).status());
        assertNull(client.getFileInformation(bucket, id));
    }

    @Test
    void keepsAFileNameSentAsUtf8() throws Exception {
        String connectionId = FileStorageTestConnections.create("s3");
        Answer uploaded = upload("POST", "/file-storage/upload", uploader, "gämma.png", "image/png", new byte[] {1},
                "backendConnectionId", connectionId, "readRestriction", READ, "writeRestriction", WRITE);
        assertEquals(200, uploaded.status(), uploaded.text());
        JsonNode items = call("GET", "/file-storage/files?backendConnectionId=" + connectionId, uploader).json().get("items");
        assertEquals("gämma.png", items.get(0).get("filename").asText());
        FileStorageTestConnections.setDownloadThroughBpc(connectionId, true);
        Answer download = call("GET", "/file-storage/download/" + uploaded.json().get("item").get("id").asText(), uploader);
        assertTrue(download.response().headers().firstValue("Content-Disposition").orElseThrow().contains("filename*=UTF-8''g%C3%A4mma.png"));
    }

    @Test
    void refusesBadRequestsAndUnknownFiles() throws Exception {
        String connectionId = FileStorageTestConnections.create("s3");
        assertEquals(400, call("GET", "/file-storage/files?sort=" + URLEncoder.encode("[{\"property\":", StandardCharsets.UTF_8),
                uploader).status());
        Answer missing = upload("POST", "/file-storage/upload", uploader, "hello.txt", "text/plain", new byte[] {1},
                "backendConnectionId", connectionId, "readRestriction", READ);
        assertEquals(400, missing.status());
        assertTrue(missing.text().contains("writeRestriction"), missing.text());
        assertEquals(404, call("GET", "/file-storage/file/no-such-file", uploader).status());
        assertEquals(401, call("GET", "/file-storage/files", null).status());
        assertEquals(403, upload("POST", "/file-storage/upload", outsider, "x.txt", "text/plain", new byte[] {1},
                "backendConnectionId", connectionId, "readRestriction", READ, "writeRestriction", WRITE).status());
    }

    /**
     * The second of the connection's items by filename, once the index shows the expected total.
     */
    private static JsonNode secondByFilename(String connectionId, int total) throws Exception {
        String sort = URLEncoder.encode("[{\"property\":\"filename\",\"direction\":\"ASC\"}]", StandardCharsets.UTF_8);
        JsonNode page = null;
        for (int i = 0; i < 50 && (page == null || page.get("total").asInt() != total); i++) {
            Thread.sleep(200);
            page = call("GET", "/file-storage/files?backendConnectionId=" + connectionId + "&start=1&limit=1&sort=" + sort, uploader).json();
        }
        assertEquals(total, page.get("total").asInt(), page.toString());
        assertEquals(1, page.get("items").size());
        return page.get("items").get(0);
    }

    private static String session(String user, String password) throws Exception {
        Answer answer = call("GET", "/file-storage/files?username=" + user + "&password=" + password, null);
        assertEquals(200, answer.status(), answer.text());
        String cookie = answer.response().headers().firstValue("Set-Cookie").orElseThrow();
        return cookie.replaceFirst("^BPC_J_S=([^;]*).*$", "$1");
    }

    private static Answer call(String method, String path, String session) throws Exception {
        return call(method, path, session, null, HttpRequest.BodyPublishers.noBody());
    }

    private static Answer call(String method, String path, String session, String contentType, HttpRequest.BodyPublisher body)
            throws Exception {
        HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(TestProgram.restBase() + path)).method(method, body);
        if (session != null) {
            request.header("Cookie", "BPC_J_S=" + session);
        }
        if (contentType != null) {
            request.header("Content-Type", contentType);
        }
        HttpResponse<byte[]> response = HTTP.send(request.build(), HttpResponse.BodyHandlers.ofByteArray());
        return new Answer(response.statusCode(), response.body(), response);
    }

    /**
     * A multipart/form-data request with the file part "file" and the given text parts (name, value, ...).
     */
    private static Answer upload(String method, String path, String session, String filename, String contentType, byte[] content,
            String... textParts) throws Exception {
        String boundary = "----bpc" + System.nanoTime();
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        for (int i = 0; i + 1 < textParts.length; i += 2) {
            body.writeBytes(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + textParts[i] + "\"\r\n\r\n"
                    + textParts[i + 1] + "\r\n").getBytes(StandardCharsets.UTF_8));
        }
        body.writeBytes(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"file\"; filename=\"" + filename
                + "\"\r\nContent-Type: " + contentType + "\r\n\r\n").getBytes(StandardCharsets.UTF_8));
        body.writeBytes(content);
        body.writeBytes(("\r\n--" + boundary + "--\r\n").getBytes(StandardCharsets.UTF_8));
        return call(method, path, session, "multipart/form-data; boundary=" + boundary,
                HttpRequest.BodyPublishers.ofByteArray(body.toByteArray()));
    }

    private static byte[] fetch(String url) throws Exception {
        HttpResponse<byte[]> response = HTTP.send(HttpRequest.newBuilder(URI.create(url)).build(), HttpResponse.BodyHandlers.ofByteArray());
        assertEquals(200, response.statusCode(), () -> new String(response.body(), StandardCharsets.UTF_8));
        return response.body();
    }

    private static String crc32(byte[] content) {
        CRC32 crc = new CRC32();
        crc.update(content);
        return String.format("%08x", crc.getValue());
    }

    private static UploadedFile file(String content) {
        byte[] bytes = content.getBytes(StandardCharsets.UTF_8);
        return new UploadedFile() {
            @Override
            public String getFileName() {
                return null;
            }

            @Override
            public MediaType getContentType() {
                return MediaType.TEXT_PLAIN_TYPE;
            }

            @Override
            public InputStream getInputStream() {
                return new ByteArrayInputStream(bytes);
            }

            @Override
            public long getSize() {
                return bytes.length;
            }
        };
    }
}
