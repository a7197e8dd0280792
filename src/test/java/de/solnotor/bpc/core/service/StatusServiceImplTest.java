/*
 * Tests the status service against the running program in three ways. First, it checks the user
 * and admin status built from the local configuration. Second, it checks identity-provider health
 * against a local HTTP server whose paths answer 200 or 500. Third, it checks OpenSearch health by
 * stopping the node with a script and starting it again. Each test puts back what it changed in a
 * finally block, so later tests find the identity provider and OpenSearch as before.
 */
package de.solnotor.bpc.core.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.solnotor.bpc.api.CoreBundleConfiguration;
import de.solnotor.bpc.api.ModuleConfiguration;
import de.solnotor.bpc.api.ModuleInstance;
import de.solnotor.bpc.api.ModuleManager;
import de.solnotor.bpc.api.Setting;
import de.solnotor.bpc.api.service.OpenSearchService;
import de.solnotor.bpc.api.service.StatusService;
import de.solnotor.bpc.backendconnections.BackendConnectionsModule;
import de.solnotor.bpc.core.CoreModule;
import de.solnotor.bpc.core.ModuleManagerImpl;
import de.solnotor.bpc.core.TestProgram;
import de.solnotor.bpc.core.auth.IdentityProviderConfiguration;
import de.solnotor.bpc.core.replicator.ReplicationJob;
import de.solnotor.bpc.core.replicator.ReplicationManager;
import de.solnotor.bpc.core.resource.response.BpcStatusAdminImpl;
import de.solnotor.bpc.core.resource.response.BpcStatusUserImpl;
import de.solnotor.bpc.module.simple.SimpleSettingImpl;

import java.io.Reader;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.junit.jupiter.api.Test;
import org.opensearch.client.RequestOptions;

import com.sun.net.httpserver.HttpServer;

class StatusServiceImplTest {

    @Test
    void statusHoldsTheValuesOfTheRunningProgramAndNoCustomer() throws Exception {
        StatusService statusService = TestProgram.service(StatusService.class);
        CoreBundleConfiguration configuration = TestProgram.service(CoreBundleConfiguration.class);
        assertNull(statusService.getCustomerInfo());
        // Only checks that the local status test runs without an exception.
        statusService.testLocalStatus();

        // false builds the user view, and the next assertion checks that it is not the admin
        // subtype.
        BpcStatusUserImpl user = (BpcStatusUserImpl) statusService.buildLocalStatus(false);
        assertFalse(user instanceof BpcStatusAdminImpl);
        assertEquals(configuration.getBpcName(), user.getBpcName());
        assertEquals(TestProgram.service(ModuleManager.class).getModuleById(CoreModule.MODULE_ID).getConfiguration()
                .getSettingValue("bpcBaseUrl").asString(), user.getBpcBaseUrl());
        assertFalse(user.isLicensed());

        BpcStatusAdminImpl admin = (BpcStatusAdminImpl) statusService.buildLocalStatus(true);
        assertEquals(configuration.getServerUUID(), admin.getServerUUID());
        assertEquals(TestProgram.service(OpenSearchService.class).getClient().info(RequestOptions.DEFAULT).getClusterName(),
                admin.getOpenSearchClusterName());
        // The test node loads the percolator module, so it must appear among the plugins in the
        // admin status.
        assertTrue(admin.getOpenSearchPlugins().containsKey("org.opensearch.percolator.PercolatorModulePlugin"));
        assertEquals("warn", admin.getLogLevels().get("ROOT"));
        assertEquals(TestProgram.service(ReplicationManager.class).getJobs().stream().map(ReplicationJob::getId).toList(),
                admin.getReplicationJobIds());
    }

    @Test
    void identityProviderIsHealthyWhenItsHealthUrlAnswers200() throws Exception {
        // Port 0 lets the system choose a free port, which is read back from the server's address
        // when the base URL is built.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/ok", exchange -> {
            // A length of -1 sends the status with no body, and close ends the exchange so the
            // client gets its answer.
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        server.createContext("/broken", exchange -> {
            exchange.sendResponseHeaders(500, -1);
            exchange.close();
        });
        server.start();
        ModuleManagerImpl moduleManager = (ModuleManagerImpl) TestProgram.service(ModuleManager.class);
        ModuleInstance identityProvider = moduleManager.getModuleByClass(BackendConnectionsModule.class)
                .getModuleInstanceById(CoreModule.IDENTITY_PROVIDER_INSTANCE_ID);
        ModuleConfiguration settings = identityProvider.getConfiguration();
        // A copy of all settings taken before the health URL is changed, which the finally block
        // writes back.
        List<Setting> before = new ArrayList<>(settings.getSettings().values());
        StatusService statusService = TestProgram.service(StatusService.class);
        String base = "http://127.0.0.1:" + server.getAddress().getPort();
        try {
            settings.updateSetting(new SimpleSettingImpl(settings.getSetting(IdentityProviderConfiguration.HEALTH_CHECK_URL), base + "/ok"), true);
            assertTrue(statusService.isIdentityProviderHealthy());
            settings.updateSetting(new SimpleSettingImpl(settings.getSetting(IdentityProviderConfiguration.HEALTH_CHECK_URL), base + "/broken"), true);
            assertFalse(statusService.isIdentityProviderHealthy());

            // Once the identity-provider instance is deleted, health must be false even though the
            // last URL still answered 500 before.
            moduleManager.deleteModuleInstance(BackendConnectionsModule.MODULE_ID, CoreModule.IDENTITY_PROVIDER_INSTANCE_ID);
            assertFalse(statusService.isIdentityProviderHealthy());
        } finally {
            server.stop(0);
            moduleManager.updateSettings(before, false);
        }
    }

    @Test
    void openSearchIsHealthyWhileItRunsAndNotWhenItIsStopped() throws Exception {
        StatusService statusService = TestProgram.service(StatusService.class);
        assertTrue(statusService.isOpenSearchHealthy());
        Properties core = new Properties();
        // The OpenSearch URL is read from the program's configuration file at a path relative to
        // the working directory. The node is then restarted on the same port the program uses.
        try (Reader reader = Files.newBufferedReader(Path.of("etc", "de.solnotor.bpc.core.cfg"))) {
            core.load(reader);
        }
        int port = URI.create(core.getProperty("de.solnotor.bpc.core.openSearchUrl").trim()).getPort();
        run("stubs/opensearch/stop.sh");
        try {
            assertFalse(statusService.isOpenSearchHealthy());
        } finally {
            // the transport port lies 100 above the HTTP port, as 9200 and 9300 do
            ProcessBuilder start = new ProcessBuilder("stubs/opensearch/start.sh").inheritIO();
            // The start script takes its ports from the environment. A non-zero exit code fails
            // the test, even in the finally block.
            start.environment().put("OPENSEARCH_HTTP_PORT", Integer.toString(port));
            start.environment().put("OPENSEARCH_TRANSPORT_PORT", Integer.toString(port + 100));
            assertEquals(0, start.start().waitFor());
        }
        // After the restart the service must report OpenSearch as healthy again, so later tests
        // find a running node.
        assertTrue(statusService.isOpenSearchHealthy());
    }

    private static void run(String command) throws Exception {
        // inheritIO shows the script's output in the test log. Any exit code other than 0 fails
        // the test.
        assertEquals(0, new ProcessBuilder(command).inheritIO().start().waitFor());
    }
}
