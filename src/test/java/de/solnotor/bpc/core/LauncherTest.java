/*
 * Tests the launcher in two ways. Inside the running test program, the framework's bundle context
 * must be the one the service bundles use, and the REST base address must answer. In a separate
 * JVM, startup must stop with a failing exit code when the notification alias points to an index
 * with a higher model version. The second test moves the alias to a fresh index and moves it back
 * in finally, so the shared OpenSearch state is restored even when an assertion fails.
 */
package de.solnotor.bpc.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.solnotor.bpc.api.service.OpenSearchService;
import de.solnotor.bpc.core.service.QuartzSchedulerServiceImpl;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.opensearch.action.admin.indices.alias.IndicesAliasesRequest;
import org.opensearch.action.admin.indices.alias.IndicesAliasesRequest.AliasActions;
import org.opensearch.action.admin.indices.delete.DeleteIndexRequest;
import org.opensearch.client.IndicesClient;
import org.opensearch.client.RequestOptions;
import org.opensearch.client.indices.CreateIndexRequest;
import org.osgi.framework.FrameworkUtil;

class LauncherTest {

    private static final String NOTIFICATION = "bpc-notification";

    @Test
    void startsFrameworkAndPublishesRestBaseAddress() throws Exception {
        Launcher launcher = TestProgram.get();

        // The launcher's context and the context of the bundle that holds the scheduler class must
        // be the same object, so both run in one framework.
        assertSame(launcher.getBundleContext(),
                FrameworkUtil.getBundle(QuartzSchedulerServiceImpl.class).getBundleContext());

        // A plain GET to the REST base address with no resource path.
        HttpResponse<String> response = HttpClient.newHttpClient().send(
                HttpRequest.newBuilder(URI.create(TestProgram.restBase())).build(),
                HttpResponse.BodyHandlers.ofString());
        // answered by the JAX-RS server, not by the HTTP server's own error page
        assertEquals(404, response.statusCode());
        assertEquals("", response.body());
    }

    @Test
    void startStopsAndTheProcessEndsOnAnIndexFromANewerVersion() throws Exception {
        OpenSearchService oss = TestProgram.service(OpenSearchService.class);
        IndicesClient indices = oss.getClient().indices();
        // Remembers which indices carry the alias now, so they can be restored in finally.
        Set<String> current = oss.getIndexNamesWithAlias(NOTIFICATION);
        // nanoTime keeps the index name unique across runs.
        String newer = NOTIFICATION + "-newer-" + System.nanoTime();
        // The new index declares modelVersion 99 in its mapping's _meta, which getModelVersion is
        // expected to report later.
        indices.create(new CreateIndexRequest(newer).mapping(Map.of("_meta", Map.of("modelVersion", 99))), RequestOptions.DEFAULT);
        // The alias now points only to the newer index, so the next start sees that version.
        moveAlias(indices, current, Set.of(newer));
        Path directory = Files.createTempDirectory("bpc-start");
        // Starts the Launcher main class in a fresh JVM with the same class path and passes the
        // absolute etc directory. The process runs in a temporary directory, with stdout and
        // stderr merged into program.log there.
        Process program = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "-cp", System.getProperty("java.class.path"), Launcher.class.getName(), Path.of("etc").toAbsolutePath().toString())
                .directory(directory.toFile()).redirectErrorStream(true).redirectOutput(directory.resolve("program.log").toFile()).start();
        try {
            // Waits up to two minutes. A process still running fails the test with the log
            // directory in the message.
            assertTrue(program.waitFor(2, TimeUnit.MINUTES), "still running, see " + directory);
            // Any non-zero exit code counts as the refused start.
            assertNotEquals(0, program.exitValue());
            // The child must have left the alias on the newer index and kept that index's version.
            assertEquals(Set.of(newer), oss.getIndexNamesWithAlias(NOTIFICATION));
            assertEquals(99, oss.getModelVersion(NOTIFICATION));
        } finally {
            // Kills the child if it is still running after a failed wait; a process that has
            // already ended is not affected.
            program.destroyForcibly();
            // Restores the original alias before deleting the index, so the alias never ends up
            // with no index at all.
            moveAlias(indices, Set.of(newer), current);
            indices.delete(new DeleteIndexRequest(newer), RequestOptions.DEFAULT);
        }
    }

    private static void moveAlias(IndicesClient indices, Set<String> from, Set<String> to) throws Exception {
        IndicesAliasesRequest aliases = new IndicesAliasesRequest();
        // Removes and adds go into one aliases request, so the switch is applied in a single call.
        from.forEach(index -> aliases.addAliasAction(AliasActions.remove().index(index).alias(NOTIFICATION)));
        to.forEach(index -> aliases.addAliasAction(AliasActions.add().index(index).alias(NOTIFICATION)));
        indices.updateAliases(aliases, RequestOptions.DEFAULT);
    }
}
