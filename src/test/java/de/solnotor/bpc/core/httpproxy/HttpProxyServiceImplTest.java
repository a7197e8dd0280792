/*
 * Tests the proxy service of http_proxy backend connections against a local TestBackend. Each test
 * creates an instance whose base URL points at the backend, sends requests through the service and
 * deletes the instance in a finally block. The tests cover forwarding for every method, how
 * X-Forwarded-Host is built, the error codes for slow, closed and malformed targets, and whether
 * the JDK HTTP client threads the proxy starts go away again.
 */
package de.solnotor.bpc.core.httpproxy;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.solnotor.bpc.api.auth.UserSession;
import de.solnotor.bpc.api.exception.HttpProxyException;
import de.solnotor.bpc.api.service.HttpProxyService;
import de.solnotor.bpc.core.TestProgram;
import de.solnotor.bpc.core.exception.CoreErrorCode;

import java.net.ServerSocket;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

class HttpProxyServiceImplTest {

    @Test
    void forwardsEveryMethodWithFilteredAndAddedHeaders() throws Exception {
        HttpProxyService proxy = TestProgram.service(HttpProxyService.class);
        // A LinkedHashMap keeps the calls in the listed order. Each call returns before
        // assertProxied takes its request from the backend, so requests and calls pair up one to
        // one.
        Map<String, TestBackend.Call> calls = new LinkedHashMap<>();
        calls.put("GET", (id, h, q, s, b) -> proxy.doGet(id, "items/7", null, q, h, s));
        calls.put("POST", (id, h, q, s, b) -> proxy.doPost(id, "items/7", null, q, h, s, b));
        // PUT passes the path as two parts, "items" and "7". It must still reach the same
        // /base/items/7 that assertProxied expects for every method.
        calls.put("PUT", (id, h, q, s, b) -> proxy.doPut(id, "items", "7", q, h, s, b));
        calls.put("DELETE", (id, h, q, s, b) -> proxy.doDelete(id, "items/7", null, q, h, s));
        calls.put("OPTIONS", (id, h, q, s, b) -> proxy.doOptions(id, "items/7", null, q, h, s));
        calls.put("PATCH", (id, h, q, s, b) -> proxy.doPatch(id, "items/7", null, q, h, s, b));
        try (TestBackend backend = new TestBackend()) {
            TestBackend.assertProxied("backendconnection", "http_proxy", backend, calls);
        }
    }

    @Test
    void clientHostFollowsAnExistingForwardedHost() throws Exception {
        try (TestBackend backend = new TestBackend()) {
            String id = TestBackend.createInstance("backendconnection", "http_proxy", new HashMap<>(Map.of("connectionBaseUrl", backend.baseUrl())));
            try {
                TestProgram.service(HttpProxyService.class).doGet(id, "items", null, null,
                        TestBackend.headers("Host", "shop.example.test", "X-Forwarded-Host", "edge.example.test"), TestBackend.session());
                // the client sends the values as one list
                assertEquals("edge.example.test,shop.example.test", backend.take().headers().getFirst("X-Forwarded-Host"));
            } finally {
                TestBackend.deleteInstance("backendconnection", id);
            }
        }
    }

    @Test
    void slowClosedAndMalformedTargetsGiveTheirErrors() throws Exception {
        // Binding to port 0 gets a free port. Closing the socket right away leaves nothing
        // listening there, so a connection to it is refused.
        int closedPort;
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        try (TestBackend backend = new TestBackend()) {
            // The backend records the request and then waits 3000 ms before answering. A
            // connectionTimeout of 1 is far shorter than that, so the proxy gives up first.
            backend.delayMillis = 3000;
            assertError(CoreErrorCode.HTTPPROXY_CONNECTION_TIMEOUT, Map.of("connectionBaseUrl", backend.baseUrl(), "connectionTimeout", 1));
        }
        assertError(CoreErrorCode.HTTPPROXY_CONNECTION_REFUSED, Map.of("connectionBaseUrl", "http://127.0.0.1:" + closedPort));
        // "no url" cannot be parsed as a base URL, so the request never reaches a socket.
        assertError(CoreErrorCode.HTTPPROXY_MALFORMED_URL, Map.of("connectionBaseUrl", "no url"));
    }

    @Test
    void backendClientIsClosedAfterAReplyWithoutBodyAndAfterAFailure() throws Exception {
        HttpProxyService proxy = TestProgram.service(HttpProxyService.class);
        UserSession session = TestBackend.session();
        // Snapshot of the client selector threads that already exist, so threads from earlier
        // tests do not count against this one.
        Set<String> clientsBefore = httpClients();
        try (TestBackend backend = new TestBackend()) {
            String id = TestBackend.createInstance("backendconnection", "http_proxy", new HashMap<>(Map.of("connectionBaseUrl", backend.baseUrl())));
            try {
                // A 204 with an empty body makes the backend send no body at all, which covers the
                // reply-without-body path.
                backend.status = 204;
                backend.body = "";
                assertEquals(204, proxy.doDelete(id, "items/7", null, null, TestBackend.headers(), session).getStatus());
                // Stopping the backend frees its port, so the following GET fails to connect and
                // the failure path is covered.
                backend.close();
                assertThrows(HttpProxyException.class, () -> proxy.doGet(id, "items", null, null, TestBackend.headers(), session));
                // a JDK HTTP client of the proxy ends its selector thread once its requests are closed
                for (int i = 0; i < 50 && !clientsBefore.containsAll(httpClients()); i++) {
                    Thread.sleep(100);
                }
                assertTrue(clientsBefore.containsAll(httpClients()), httpClients().toString());
            } finally {
                TestBackend.deleteInstance("backendconnection", id);
            }
        }
    }

    /**
     * Names of the live threads that match the naming pattern of JDK HttpClient selector threads.
     */
    private static Set<String> httpClients() {
        return Thread.getAllStackTraces().keySet().stream().map(Thread::getName)
                .filter(name -> name.startsWith("HttpClient-") && name.endsWith("-SelectorManager")).collect(Collectors.toSet());
    }

    /**
     * Creates a backend connection with the given settings, sends one GET through it and checks
     * the error code of the HttpProxyException it must throw.
     */
    private static void assertError(CoreErrorCode errorCode, Map<String, Object> settings) throws Exception {
        String id = TestBackend.createInstance("backendconnection", "http_proxy", new HashMap<>(settings));
        try {
            HttpProxyService proxy = TestProgram.service(HttpProxyService.class);
            UserSession session = TestBackend.session();
            HttpProxyException ex = assertThrows(HttpProxyException.class,
                    () -> proxy.doGet(id, "items", null, null, TestBackend.headers(), session));
            assertEquals(errorCode, ex.getErrorCode());
        } finally {
            TestBackend.deleteInstance("backendconnection", id);
        }
    }
}
