package de.solnotor.bpc.core.resource;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.solnotor.bpc.core.TestProgram;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class IdentityManagementEndpointTest {

    private static final Path USERS_FILE = Path.of("etc", "users.properties");
    private static final HttpClient HTTP = HttpClient.newHttpClient();
    private static byte[] shippedUsers;

    record Answer(int status, String body, String cookie) {
    }

    @BeforeAll
    static void keepUsersFile() throws Exception {
        shippedUsers = Files.readAllBytes(USERS_FILE);
    }

    @AfterAll
    static void restoreUsersFile() throws Exception {
        Files.write(USERS_FILE, shippedUsers);
    }

    static Answer call(String method, String path, String cookie, String contentType, String body) throws Exception {
        HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(TestProgram.restBase() + path))
                .method(method, body == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(body));
        if (cookie != null) {
            request.header("Cookie", "BPC_J_S=" + cookie);
        }
        if (contentType != null) {
            request.header("Content-Type", contentType);
        }
        HttpResponse<String> response = HTTP.send(request.build(), HttpResponse.BodyHandlers.ofString());
        String setCookie = response.headers().firstValue("Set-Cookie").orElse(null);
        return new Answer(response.statusCode(), response.body(),
                setCookie == null ? null : setCookie.replaceFirst("^BPC_J_S=([^;]*).*$", "$1"));
    }

    static String login(String user, String password) throws Exception {
        Answer answer = call("GET", "/im/organisations?username=" + user + "&password=" + password, null, null, null);
        assertEquals(200, answer.status(), answer.body());
        assertNotNull(answer.cookie());
        return answer.cookie();
    }

    @Test
    void managesIdentitiesOverRestOnTheKarafRealm() throws Exception {
        TestProgram.identityProvider();
        assertEquals(401, call("GET", "/im/users", null, null, null).status());
        String admin = login("admin", "admin");
        Answer users = call("GET", "/im/users", admin, null, null);
        assertEquals(200, users.status(), users.body());
        assertTrue(users.body().contains("\"admin\""), users.body());
        assertEquals(403, call("GET", "/im/users", login("user", "user"), null, null).status());
    }
}
