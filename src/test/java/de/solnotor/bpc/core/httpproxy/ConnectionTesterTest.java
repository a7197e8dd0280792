/*
 * Checks the connection test of an http_proxy backend connection and of a flow against a local
 * TestBackend, once with the default 200 answer and once with status 500. For each module and type
 * pair it creates an instance pointing at the backend, finds the one registered ConnectionTester
 * that accepts that instance, and runs the test twice. The instance is deleted in a finally block
 * and the backend is closed by try-with-resources, so each pass of the loop starts clean.
 */
package de.solnotor.bpc.core.httpproxy;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import de.solnotor.bpc.api.ConnectionTestException;
import de.solnotor.bpc.api.ConnectionTester;
import de.solnotor.bpc.api.ModuleInstance;
import de.solnotor.bpc.api.ModuleManager;
import de.solnotor.bpc.core.TestProgram;
import de.solnotor.bpc.module.AbstractModule;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;

/**
 * The connection test of an http_proxy backend connection and of a flow, each through the
 * registered tester that takes the instance.
 */
class ConnectionTesterTest {

    @Test
    void passesOnSuccessAndFailsWithStatusAndReasonOnServerError() throws Exception {
        // Each pair is a module id and an instance type; the flow module uses "flow" for both.
        for (List<String> moduleAndType : List.of(List.of("backendconnection", "http_proxy"), List.of("flow", "flow"))) {
            try (TestBackend backend = new TestBackend()) {
                String id = TestBackend.createInstance(moduleAndType.get(0), moduleAndType.get(1), Map.of("connectionBaseUrl", backend.baseUrl()));
                try {
                    ModuleInstance instance = ((AbstractModule) TestProgram.service(ModuleManager.class)
                            .getModuleById(moduleAndType.get(0))).getModuleInstanceById(id);
                    // The session and the client headers reach the tester as entries of the test
                    // data under these reserved keys, next to the targetPath that selects the path
                    // on the backend.
                    Map<String, Object> testData = new HashMap<>(Map.of("___userSession___", TestBackend.session(),
                            "___httpHeaders___", TestBackend.headers(), "targetPath", "health"));

                    testerFor(instance).performConnectionTest(instance, testData);
                    // The targetPath "health" is requested on the root of the base URL, so the
                    // backend sees GET /health.
                    TestBackend.Request request = backend.take();
                    assertEquals("GET /health", request.method() + " " + request.path());

                    // The field is volatile, so the server's handler thread uses 500 for the next
                    // request.
                    backend.status = 500;
                    ConnectionTestException ex = assertThrows(ConnectionTestException.class,
                            () -> testerFor(instance).performConnectionTest(instance, testData));
                    // The message carries both the status code and the reason phrase the JDK
                    // server sends for 500.
                    assertEquals("Connection test failed with HTTP status code '500': Internal Server Error", ex.getMessage());
                } finally {
                    TestBackend.deleteInstance(moduleAndType.get(0), id);
                }
            }
        }
    }

    /**
     * Looks through every registered ConnectionTester and returns the one that accepts the
     * instance, failing the test if two accept it; it returns null when none does.
     */
    private static ConnectionTester testerFor(ModuleInstance instance) throws Exception {
        BundleContext context = TestProgram.get().getBundleContext();
        ConnectionTester found = null;
        for (ServiceReference<ConnectionTester> reference : context.getServiceReferences(ConnectionTester.class, null)) {
            ConnectionTester tester = context.getService(reference);
            if (tester.canBeUsedToPerformConnectionTest(instance)) {
                assertNull(found, "one tester per instance");
                found = tester;
            }
        }
        return found;
    }
}
