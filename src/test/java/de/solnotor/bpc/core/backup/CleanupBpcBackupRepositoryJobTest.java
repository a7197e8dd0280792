/*
 * Exercises the cleanup job of the backup repository in the running program. Each test puts a file
 * into the repository's indices folder that no snapshot refers to, starts the job by hand through
 * the Quartz scheduler service, and then reads the newest audit log entry of category
 * BackupRepositoryCleanup written since just before the start. With maintenance mode off the file
 * must be deleted and counted in the message; with it on, the job must report that it skipped and
 * leave the file. Maintenance mode is switched through ConfigAdmin, and the tests wait until the
 * core configuration reports the new value.
 */
package de.solnotor.bpc.core.backup;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import de.solnotor.bpc.api.CoreBundleConfiguration;
import de.solnotor.bpc.api.auditlog.SystemAuditLog;
import de.solnotor.bpc.api.service.OpenSearchService;
import de.solnotor.bpc.api.service.QuartzSchedulerService;
import de.solnotor.bpc.core.CoreBundleConfigurationImpl;
import de.solnotor.bpc.core.TestProgram;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.util.Dictionary;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;
import org.opensearch.action.admin.indices.refresh.RefreshRequest;
import org.opensearch.action.search.SearchRequest;
import org.opensearch.client.Request;
import org.opensearch.client.RequestOptions;
import org.opensearch.index.query.QueryBuilders;
import org.opensearch.search.SearchHit;
import org.opensearch.search.builder.SearchSourceBuilder;
import org.opensearch.search.sort.SortOrder;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;
import org.osgi.service.cm.Configuration;
import org.osgi.service.cm.ConfigurationAdmin;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

class CleanupBpcBackupRepositoryJobTest {

    /**
     * The core configuration's PID followed by ".maintenanceMode" is the property that the core
     * configuration reads as isMaintenanceModeEnabled.
     */
    private static final String MAINTENANCE_MODE = CoreBundleConfigurationImpl.PID + ".maintenanceMode";
    /**
     * Group 1 is the number of deleted blobs and group 2 the number of deleted bytes; matches()
     * needs the whole message to fit.
     */
    private static final Pattern CLEANED = Pattern.compile(
            "The backup repository 'bpc-backup' has been cleaned\\. Deleted blobs: (\\d+), deleted bytes: (\\d+)");

    @Test
    void cleanupDeletesStaleBlobsAndReportsThemInTheAuditLog() throws Exception {
        Path staleBlob = writeStaleBlob(100);
        // Taken before the job starts, so an entry from an earlier run is never mistaken for this
        // one.
        Instant start = Instant.now();
        runCleanupJob();

        Matcher matcher = CLEANED.matcher(auditMessageSince(start));
        assertTrue(matcher.matches(), matcher::toString);
        // At least, not exactly: one run may also delete stale blobs left by other tests, such as
        // the 10-byte file the maintenance test leaves behind.
        assertTrue(Long.parseLong(matcher.group(1)) >= 1);
        assertTrue(Long.parseLong(matcher.group(2)) >= 100);
        assertFalse(Files.exists(staleBlob));
    }

    @Test
    void cleanupIsSkippedInMaintenanceMode() throws Exception {
        BundleContext context = TestProgram.get().getBundleContext();
        ServiceReference<ConfigurationAdmin> reference = context.getServiceReference(ConfigurationAdmin.class);
        Configuration configuration = context.getService(reference).getConfiguration(CoreBundleConfigurationImpl.PID, null);
        setMaintenanceMode(configuration, true);
        try {
            Path staleBlob = writeStaleBlob(10);
            Instant start = Instant.now();
            runCleanupJob();

            assertEquals("Cleanup of the backup repository 'bpc-backup' has been skipped due to enabled maintenance mode.",
                    auditMessageSince(start));
            assertTrue(Files.exists(staleBlob));
        } finally {
            setMaintenanceMode(configuration, false);
            context.ungetService(reference);
        }
    }

    private static void setMaintenanceMode(Configuration configuration, boolean enabled) throws Exception {
        Dictionary<String, Object> properties = configuration.getProperties();
        // Stored as the text "true" or "false".
        properties.put(MAINTENANCE_MODE, String.valueOf(enabled));
        configuration.update(properties);
        CoreBundleConfiguration coreConfiguration = TestProgram.service(CoreBundleConfiguration.class);
        // ConfigAdmin delivers the update later, so this waits up to 100 × 100 ms = 10 s for the
        // core configuration to show it.
        for (int i = 0; i < 100 && coreConfiguration.isMaintenanceModeEnabled() != enabled; i++) {
            Thread.sleep(100);
        }
        assertEquals(enabled, coreConfiguration.isMaintenanceModeEnabled());
    }

    /**
     * The job is found by the repository name and the cleanup group, the same key the program
     * schedules it under.
     */
    private static void runCleanupJob() throws Exception {
        TestProgram.service(QuartzSchedulerService.class)
                .manuallyStartJob(BackupManagerImpl.BACKUP_REPOSITORY, BackupManagerImpl.CLEANUP_JOB_GROUP);
    }

    /**
     * A blob of an index folder that no snapshot of the backup repository refers to.
     */
    private static Path writeStaleBlob(int size) throws Exception {
        OpenSearchService oss = TestProgram.service(OpenSearchService.class);
        // The local node's settings give path.repo, the folder that file system repositories are
        // kept under; it can be one value or an array, and the first entry is used. This needs the
        // test to run on the node's machine.
        JsonNode nodes = new ObjectMapper().readTree(oss.getClient().getLowLevelClient()
                .performRequest(new Request("GET", "/_nodes/_local/settings")).getEntity().getContent()).path("nodes");
        JsonNode pathRepo = nodes.elements().next().path("settings").path("path").path("repo");
        // The nanoTime suffix makes a new folder on every call, so no earlier blob is reused.
        Path folder = Path.of(pathRepo.isArray() ? pathRepo.get(0).asText() : pathRepo.asText(),
                BackupManagerImpl.BACKUP_REPOSITORY, "indices", "stale-" + System.nanoTime());
        Files.createDirectories(folder);
        return Files.write(folder.resolve("stale.dat"), new byte[size]);
    }

    private static String auditMessageSince(Instant start) throws Exception {
        OpenSearchService oss = TestProgram.service(OpenSearchService.class);
        // Polls up to 60 × 500 ms = 30 s. Each round refreshes the audit index first, so entries
        // just written are found; newest first by timestamp.
        for (int i = 0; i < 60; i++) {
            oss.getClient().indices().refresh(new RefreshRequest(SystemAuditLog.AUDITLOG_INDEX), RequestOptions.DEFAULT);
            SearchHit[] hits = oss.getClient().search(new SearchRequest(SystemAuditLog.AUDITLOG_INDEX).source(
                    new SearchSourceBuilder().query(QueryBuilders.boolQuery()
                                    .filter(QueryBuilders.termQuery("category", "BackupRepositoryCleanup"))
                                    .filter(QueryBuilders.rangeQuery("timestamp").gte(start.toString())))
                            .sort("timestamp", SortOrder.DESC)), RequestOptions.DEFAULT).getHits().getHits();
            if (hits.length > 0) {
                return (String) hits[0].getSourceAsMap().get("message");
            }
            Thread.sleep(500);
        }
        // fail always throws; the return only satisfies the String result type.
        return fail("No audit entry of the backup repository cleanup since " + start);
    }
}
