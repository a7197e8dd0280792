/*
 * Tests set the public volatile answer fields before a call, and the server's handler threads read
 * them again for each request. Every request is recorded in a FIFO queue before the answer is
 * sent, and take() hands the requests to the test thread in arrival order. The static helpers
 * create and delete module instances through the module manager and build CXF headers, queries and
 * sessions. assertProxied and assertActions combine these helpers into full round trips, and each
 * deletes its instance in a finally block.
 */
package de.solnotor.bpc.core.httpproxy;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.solnotor.bpc.api.ClientSessionManager;
import de.solnotor.bpc.api.ModuleManager;
import de.solnotor.bpc.api.Setting;
import de.solnotor.bpc.api.action.ActionPayload;
import de.solnotor.bpc.api.action.ActionResult;
import de.solnotor.bpc.api.action.exception.ActionException;
import de.solnotor.bpc.api.auth.UserSession;
import de.solnotor.bpc.api.service.ActionService;
import de.solnotor.bpc.core.ModuleManagerImpl;
import de.solnotor.bpc.core.TestProgram;
import de.solnotor.bpc.core.exception.CoreErrorCode;
import de.solnotor.bpc.module.simple.SimpleSettingImpl;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.StreamingOutput;
import javax.ws.rs.core.UriInfo;

import org.apache.cxf.jaxrs.impl.HttpHeadersImpl;
import org.apache.cxf.jaxrs.impl.UriInfoImpl;
import org.apache.cxf.message.Message;
import org.apache.cxf.message.MessageImpl;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpServer;

/**
 * A local HTTP backend on a free port that records the requests it gets and gives the answer set
 * on it; the requests' headers and query as CXF hands them to a resource; and the checks that the
 * proxy and action tests of backend connections and flows share.
 */
public final class TestBackend implements AutoCloseable {

    /**
     * path is the decoded URI path and query is the raw query string, which is null when the
     * request has none; body is read as UTF-8.
     */
    public record Request(String method, String path, String query, Headers headers, String body) {
    }

    private final HttpServer server;
    /**
     * Shared between the handler threads, which add requests, and the test thread, which polls
     * them.
     */
    private final BlockingQueue<Request> requests = new LinkedBlockingQueue<>();
    /**
     * Volatile so that a value set by the test thread is seen by the pool thread serving the next
     * request.
     */
    public volatile int status = 200;
    public volatile String contentType = "application/json";
    public volatile String body = "{}";
    public volatile Map<String, String> headers = Map.of();
    public volatile long delayMillis;

    public TestBackend() throws IOException {
        // Port 0 lets the system choose a free port on the loopback address, which baseUrl reads
        // back.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            // Closing the exchange ends it even when the handler throws or is interrupted.
            try (exchange) {
                // The request is queued before the delay, so take() gets it even when the proxy
                // has already timed out.
                requests.add(new Request(exchange.getRequestMethod(), exchange.getRequestURI().getPath(),
                        exchange.getRequestURI().getRawQuery(), exchange.getRequestHeaders(),
                        new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
                // With the default delayMillis of 0 the answer goes out at once.
                Thread.sleep(delayMillis);
                byte[] answer = body.getBytes(StandardCharsets.UTF_8);
                exchange.getResponseHeaders().add("Content-Type", contentType);
                headers.forEach(exchange.getResponseHeaders()::add);
                // A length of -1 tells the JDK server that there is no body, so an empty body such
                // as the 204 case is not sent as a chunked stream.
                exchange.sendResponseHeaders(status, answer.length == 0 ? -1 : answer.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(answer);
                }
            } catch (InterruptedException ex) {
                Thread.currentThread().interrupt();
            }
        });
        // Each exchange runs on a pool thread, so a delayed answer does not hold up the next
        // request.
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public Request take() throws InterruptedException {
        // Returns null if no request arrives within 10 s, so a missing request fails the test's
        // asserts instead of hanging.
        return requests.poll(10, TimeUnit.SECONDS);
    }

    @Override
    public void close() {
        // Stops at once without waiting for open exchanges, and the port is then free again.
        server.stop(0);
    }

    /**
     * The headers of an incoming request, name and value alternating.
     */
    public static HttpHeaders headers(String... namesAndValues) {
        // The map is case-insensitive, so the proxy can look a header up in any case. A name given
        // twice adds a second value to the same list, as "A","1","a","2" gives A: [1, 2].
        Map<String, List<String>> protocolHeaders = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        // The bound i + 1 < length skips a trailing name that has no value.
        for (int i = 0; i + 1 < namesAndValues.length; i += 2) {
            protocolHeaders.computeIfAbsent(namesAndValues[i], name -> new ArrayList<>()).add(namesAndValues[i + 1]);
        }
        Message message = new MessageImpl();
        message.put(Message.PROTOCOL_HEADERS, protocolHeaders);
        return new HttpHeadersImpl(message);
    }

    public static UriInfo query(String rawQuery) {
        Message message = new MessageImpl();
        message.put(Message.QUERY_STRING, rawQuery);
        return new UriInfoImpl(message);
    }

    /**
     * Creates an instance of the module with the settings through the module manager, as an
     * administrator's change does, and gives its id.
     */
    public static String createInstance(String moduleId, String instanceType, Map<String, Object> settings) throws Exception {
        // The nanoTime suffix gives each call its own id, such as "http_proxy-" followed by the
        // counter, so instances from repeated runs do not clash.
        String instanceId = instanceType + "-" + System.nanoTime();
        List<Setting> list = new ArrayList<>();
        // Each map entry becomes one setting of the new instance.
        settings.forEach((name, value) -> list.add(new SimpleSettingImpl(moduleId, instanceId, instanceType, name, null, value)));
        ((ModuleManagerImpl) TestProgram.service(ModuleManager.class)).updateSettings(list, true);
        return instanceId;
    }

    /**
     * A session of the realm's plain user, from the current identity provider.
     */
    public static UserSession session() throws Exception {
        return TestProgram.identityProvider().login(null, "user", "user");
    }

    public static void deleteInstance(String moduleId, String instanceId) throws Exception {
        ((ModuleManagerImpl) TestProgram.service(ModuleManager.class)).deleteModuleInstance(moduleId, instanceId);
    }

    /**
     * Brings the proxy's method-specific calls to one shape, so assertProxied can drive all of
     * them the same way.
     */
    public interface Call {
        Response send(String id, HttpHeaders headers, UriInfo query, UserSession session, byte[] body) throws Exception;
    }

    /**
     * Expects the response entity to be a StreamingOutput and writes it out as UTF-8 text.
     */
    public static String entity(Response response) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ((StreamingOutput) response.getEntity()).write(out);
        return out.toString(StandardCharsets.UTF_8);
    }

    /**
     * Sends each call to the backend and checks what the backend got and what came back.
     */
    public static void assertProxied(String moduleId, String instanceType, TestBackend backend, Map<String, Call> calls) throws Exception {
        // Lets the ${proxy.token} placeholder in additionalHttpHeaders resolve, so the backend
        // must receive "Bearer t-42".
        System.setProperty("proxy.token", "t-42");
        String id = createInstance(moduleId, instanceType, Map.of(
                "connectionBaseUrl", backend.baseUrl() + "/base",
                "httpHeaderFilters", List.of("X-Internal"),
                "additionalHttpHeaders", Map.of("X-Token", "Bearer ${proxy.token}"),
                "sendSessionId", true));
        try {
            UserSession session = session();
            // The Cookie header carries the real session id next to a plain cookie. Host,
            // X-Internal and X-APIKey are sent so the checks below can show how each one is
            // forwarded.
            HttpHeaders headers = headers("Host", "client.example", "Content-Type", "application/json",
                    "Cookie", "BPC_J_S=" + session.getSessionId() + "; lang=de", "X-Internal", "in", "X-APIKey", "k");
            backend.status = 201;
            backend.body = "{\"answer\":1}";
            // The backend answers with its own X-Internal and a session Set-Cookie, so the
            // filtering of response headers is checked as well.
            backend.headers = Map.of("X-Backend", "b", "X-Internal", "out", "Set-Cookie", "BPC_J_S=s1; Path=/base");
            for (Map.Entry<String, Call> call : calls.entrySet()) {
                // Only these methods must pass the body on; the other calls are given the body too
                // but must send an empty one.
                boolean withBody = List.of("POST", "PUT", "PATCH").contains(call.getKey());
                Response response = call.getValue().send(id, headers, query("q=1&r=two"), session,
                        "{\"a\":1}".getBytes(StandardCharsets.UTF_8));
                assertEquals(201, response.getStatus(), call.getKey());
                assertEquals("{\"answer\":1}", entity(response));
                assertEquals("b", response.getHeaderString("X-Backend"));
                assertNull(response.getHeaderString("X-Internal"));
                // The session cookie reaches the client with its value emptied.
                assertEquals("BPC_J_S=", response.getHeaderString("Set-Cookie"));

                Request request = backend.take();
                assertEquals(call.getKey(), request.method());
                // The base URL's "/base" is joined with "items/7" for every method, including PUT
                // with its split path.
                assertEquals("/base/items/7", request.path());
                assertEquals("q=1&r=two", request.query());
                assertEquals(withBody ? "{\"a\":1}" : "", request.body());
                assertEquals("client.example", request.headers().getFirst("X-Forwarded-Host"));
                // In the forwarded Cookie header only the session cookie's value is emptied;
                // lang=de passes through unchanged.
                assertEquals("BPC_J_S=; lang=de", request.headers().getFirst("Cookie"));
                assertNull(request.headers().getFirst("X-Internal"));
                // X-APIKey is not in httpHeaderFilters, but it must still not reach the backend.
                assertNull(request.headers().getFirst("X-APIKey"));
                assertEquals("Bearer t-42", request.headers().getFirst("X-Token"));
                // With sendSessionId set, the backend gets the non-hijackable form of the session
                // id rather than the raw one.
                assertEquals(TestProgram.service(ClientSessionManager.class).getNonHijackableSessionIdFromSessionId(session.getSessionId()),
                        request.headers().getFirst("X-Bpc-SessionId"));
            }
        } finally {
            deleteInstance(moduleId, id);
        }
    }

    /**
     * Runs actions through the action service registered for the host of {@code bpc://<host>/...}
     * against an instance of that module: a success, a failure and a non-JSON error page.
     */
    public static void assertActions(String host, String instanceType) throws Exception {
        BundleContext context = TestProgram.get().getBundleContext();
        // The LDAP filter picks the service registered for this host; next() throws if there is
        // none.
        ServiceReference<ActionService> reference = context.getServiceReferences(ActionService.class,
                "(" + ActionService.PROPERTY_BPC_URL_HOST + "=" + host + ")").iterator().next();
        ActionService actions = context.getService(reference);
        try (TestBackend backend = new TestBackend()) {
            String id = createInstance(host, instanceType, Map.of("connectionBaseUrl", backend.baseUrl()));
            try {
                // The part after the instance id, /actions/approve, becomes the backend path,
                // since the base URL has no path of its own.
                String url = "bpc://" + host + "/" + id + "/actions/approve";
                HttpHeaders headers = headers("Content-Type", "application/json");
                UserSession session = session();
                backend.body = "{\"success\":true,\"message\":\"approved\",\"orderId\":7}";
                // The payload is posted as the JSON body {"orderId":7}. The answer's success,
                // message and remaining fields fill the result.
                ActionResult result = actions.startAction("approve", url, session, new ActionPayload().set("orderId", 7), headers);
                assertTrue(result.isSuccess());
                assertEquals("approved", result.getMessage());
                assertEquals(7, result.getData().get("orderId"));
                Request request = backend.take();
                assertEquals("POST /actions/approve {\"orderId\":7}", request.method() + " " + request.path() + " " + request.body());

                // A failure answer gives its text under "msg", and that text must still become the
                // result message.
                backend.body = "{\"success\":false,\"msg\":\"refused\"}";
                result = actions.startAction("approve", url, session, new ActionPayload(), headers);
                assertFalse(result.isSuccess());
                assertEquals("refused", result.getMessage());

                // A 500 with an HTML page cannot be read as an action answer and must surface as a
                // downstream error.
                backend.status = 500;
                backend.contentType = "text/html";
                backend.body = "<html>down</html>";
                ActionException ex = assertThrows(ActionException.class,
                        () -> actions.startAction("approve", url, session, new ActionPayload(), headers));
                assertEquals(CoreErrorCode.ACTION_DOWNSTREAM_ERROR, ex.getErrorCode());
            } finally {
                deleteInstance(host, id);
            }
        } finally {
            // Releases the service reference in the outer finally, after the instance is deleted
            // and the backend is closed.
            context.ungetService(reference);
        }
    }
}
