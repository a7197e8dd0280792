package de.solnotor.bpc.core.httpproxy;

import de.solnotor.bpc.api.ModuleManager;
import de.solnotor.bpc.api.Setting;
import de.solnotor.bpc.core.ModuleManagerImpl;
import de.solnotor.bpc.core.TestProgram;
import de.solnotor.bpc.module.simple.SimpleSettingImpl;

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
import javax.ws.rs.core.UriInfo;

import org.apache.cxf.jaxrs.impl.HttpHeadersImpl;
import org.apache.cxf.jaxrs.impl.UriInfoImpl;
import org.apache.cxf.message.Message;
import org.apache.cxf.message.MessageImpl;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpServer;

/**
 * A local HTTP backend on a free port that records the requests it gets and gives the answer set
 * on it; and the requests' headers and query as CXF hands them to a resource.
 */
public final class TestBackend implements AutoCloseable {

    public record Request(String method, String path, String query, Headers headers, String body) {
    }

    private final HttpServer server;
    private final BlockingQueue<Request> requests = new LinkedBlockingQueue<>();
    public volatile int status = 200;
    public volatile String contentType = "application/json";
    public volatile String body = "{}";
    public volatile Map<String, String> headers = Map.of();
    public volatile long delayMillis;

    public TestBackend() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            try (exchange) {
                requests.add(new Request(exchange.getRequestMethod(), exchange.getRequestURI().getPath(),
                        exchange.getRequestURI().getRawQuery(), exchange.getRequestHeaders(),
                        new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
                Thread.sleep(delayMillis);
                byte[] answer = body.getBytes(StandardCharsets.UTF_8);
                exchange.getResponseHeaders().add("Content-Type", contentType);
                headers.forEach(exchange.getResponseHeaders()::add);
                exchange.sendResponseHeaders(status, answer.length == 0 ? -1 : answer.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(answer);
                }
            } catch (InterruptedException ex) {
                Thread.currentThread().interrupt();
            }
        });
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public Request take() throws InterruptedException {
        return requests.poll(10, TimeUnit.SECONDS);
    }

    @Override
    public void close() {
        server.stop(0);
    }

    /**
     * The headers of an incoming request, name and value alternating.
     */
    public static HttpHeaders headers(String... namesAndValues) {
        Map<String, List<String>> protocolHeaders = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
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
        String instanceId = instanceType + "-" + System.nanoTime();
        List<Setting> list = new ArrayList<>();
        settings.forEach((name, value) -> list.add(new SimpleSettingImpl(moduleId, instanceId, instanceType, name, null, value)));
        ((ModuleManagerImpl) TestProgram.service(ModuleManager.class)).updateSettings(list, true);
        return instanceId;
    }

    public static void deleteInstance(String moduleId, String instanceId) throws Exception {
        ((ModuleManagerImpl) TestProgram.service(ModuleManager.class)).deleteModuleInstance(moduleId, instanceId);
    }
}
