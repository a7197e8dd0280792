/*
 * Tests replication jobs end to end, each on PostgreSQL and on MariaDB, against local test
 * databases. A test creates a table of rows with past timestamps and registers a job as settings
 * of a replication module instance. It then changes rows, documents or settings and polls the
 * target index, the job's stats and Quartz until the expected state appears. await allows 40
 * seconds and treats a NullPointerException from a job that is briefly missing as "not yet". The
 * ids of the jobs a test creates are recorded in jobIds, and after each test those instances and
 * their same-named indices are deleted.
 */
package de.solnotor.bpc.core.replicator;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.solnotor.bpc.api.ModuleManager;
import de.solnotor.bpc.api.Setting;
import de.solnotor.bpc.api.service.OpenSearchService;
import de.solnotor.bpc.api.service.QuartzSchedulerService;
import de.solnotor.bpc.core.ModuleManagerImpl;
import de.solnotor.bpc.core.TestProgram;
import de.solnotor.bpc.core.exception.CoreErrorCode;
import de.solnotor.bpc.core.percolators.PercolatorsManagerImpl;
import de.solnotor.bpc.core.replicator.consistency.ConsistencyCheckResult;
import de.solnotor.bpc.core.replicator.logger.ReplicationJobsLogService;
import de.solnotor.bpc.core.replicator.tailsync.TailSync;
import de.solnotor.bpc.module.simple.SimpleSettingImpl;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.EnumSource;
import org.opensearch.action.admin.indices.delete.DeleteIndexRequest;
import org.opensearch.action.admin.indices.refresh.RefreshRequest;
import org.opensearch.action.delete.DeleteRequest;
import org.opensearch.action.get.GetRequest;
import org.opensearch.action.index.IndexRequest;
import org.opensearch.action.support.IndicesOptions;
import org.opensearch.action.support.WriteRequest;
import org.opensearch.client.RequestOptions;
import org.opensearch.client.RestHighLevelClient;
import org.opensearch.client.indices.CreateIndexRequest;
import org.opensearch.client.core.CountRequest;
import org.opensearch.index.query.QueryBuilders;
import org.osgi.framework.ServiceRegistration;
import org.osgi.service.cm.ConfigurationAdmin;
import org.osgi.service.event.Event;
import org.osgi.service.event.EventConstants;
import org.osgi.service.event.EventHandler;

/**
 * The replication jobs as the program runs them, each once on PostgreSQL and once on MariaDB: the
 * data sources are configured in ConfigAdmin, the jobs are instances of the replication module.
 */
class ReplicationManagerImplTest {

    /**
     * Connection details and SQL differences for each database. The user has an empty password
     * here and also in the ConfigAdmin data source.
     */
    enum Db {
        /**
         * The timestamp types keep fractional seconds to three digits. In each lock statement, %s
         * is replaced by the table name.
         */
        POSTGRESQL("jdbc:postgresql://127.0.0.1:5432/test", "postgres", "timestamp(3)", "LOCK TABLE %s IN ACCESS EXCLUSIVE MODE"),
        MARIADB("jdbc:mariadb://127.0.0.1:3306/test", "root", "datetime(3)", "LOCK TABLES %s WRITE");

        final String url;
        final String user;
        final String timestampType;
        final String lockStatement;

        Db(String url, String user, String timestampType, String lockStatement) {
            this.url = url;
            this.user = user;
            this.timestampType = timestampType;
            this.lockStatement = lockStatement;
        }

        /**
         * For example, POSTGRESQL gives "repl_postgresql". The same name is used for the factory
         * configuration and for the job's data source setting.
         */
        String dataSourceName() {
            return "repl_" + name().toLowerCase();
        }

        Connection connect() throws Exception {
            return DriverManager.getConnection(url, user, "");
        }
    }

    /**
     * This is an instance field, so it holds only the jobs of the running test, which the
     * AfterEach method removes.
     */
    private final List<String> jobIds = new ArrayList<>();

    @BeforeAll
    static void configureDataSources() throws Exception {
        ConfigurationAdmin configurationAdmin = TestProgram.service(ConfigurationAdmin.class);
        for (Db db : Db.values()) {
            // There is one factory configuration per database, and the job settings refer to it by
            // its dataSourceName.
            configurationAdmin.getFactoryConfiguration("org.ops4j.datasource", db.dataSourceName(), null).update(new Hashtable<>(Map.of(
                    "dataSourceName", db.dataSourceName(), "url", db.url, "user", db.user, "password", "")));
        }
    }

    @AfterEach
    void deleteJobsAndIndices() throws Exception {
        for (String id : jobIds) {
            moduleManager().deleteModuleInstance(ReplicationModule.MODULE_ID, id);
            // The lenient option keeps the delete from failing when a job never created its index.
            client().indices().delete(new DeleteIndexRequest(id).indicesOptions(IndicesOptions.lenientExpandOpen()), RequestOptions.DEFAULT);
        }
    }

    @ParameterizedTest
    @EnumSource(Db.class)
    void replicatesRowsOnScheduleOnForcedStartAndAfterARestartUntilStopped(Db db) throws Exception {
        String table = createTable(db, "repl_run", 3);
        String id = createJob(db, table, Map.of("replicationLoggingEnabled", true,
                TailSync.TAILSYNC_ENABLED_FIELD, true, "replicationShadowCopyEnabled", true, "replicationIndexCleanupEnabled", true));
        // With a start date of 2020, a delay of 0 and an interval of 1, the first run replicates
        // all three rows.
        await(() -> count(id) == 3);
        assertEquals("name1", source(id, "1").get("name"));

        // lastupdate is moved to now so that the next incremental run sees the changed row.
        execute(db, "UPDATE " + table + " SET name = ?, lastupdate = ? WHERE id = ?", "changed", now(), 2);
        await(() -> "changed".equals(source(id, "2").get("name")));
        insert(db, table, 4, now());
        await(() -> source(id, "4") != null);

        ReplicationManager manager = TestProgram.service(ReplicationManager.class);
        // An exclusive lock held by an open transaction makes the job's run wait on the table, so
        // the job reports running and a forced start is refused. MariaDB's table lock outlives the
        // rollback and needs UNLOCK TABLES.
        try (Connection lock = db.connect()) {
            lock.setAutoCommit(false);
            lock.createStatement().execute(String.format(db.lockStatement, table));
            await(() -> job(id).getStats().isRunning());
            ReplicationJobException refused = assertThrows(ReplicationJobException.class, () -> manager.forcedStartOfReplicationJob(id));
            assertEquals(CoreErrorCode.REPLICATION_JOB_ALREADY_RUNNING, refused.getErrorCode());
            lock.rollback();
            lock.createStatement().execute(db == Db.MARIADB ? "UNLOCK TABLES" : "COMMIT");
        }
        insert(db, table, 5, now());
        // The forced start is retried until no run is in progress. The assertion right after it
        // expects row 5 to be in the index by then.
        await(() -> {
            try {
                manager.forcedStartOfReplicationJob(id);
                return true;
            } catch (ReplicationJobException ex) {
                return false;
            }
        });
        assertEquals("name5", source(id, "5").get("name"));

        // Document 1 is deleted only in the index. The restart replicates from the start date
        // again, which brings it back.
        client().delete(new DeleteRequest(id, "1").setRefreshPolicy(WriteRequest.RefreshPolicy.IMMEDIATE), RequestOptions.DEFAULT);
        manager.restartOfReplicationJob(id);
        await(() -> source(id, "1") != null);

        // The refresh makes the newest log entries countable. With logging on, the runs so far
        // must have written at least three entries.
        client().indices().refresh(new RefreshRequest(ReplicationJobsLogService.INDEX), RequestOptions.DEFAULT);
        assertTrue(client().count(new CountRequest(ReplicationJobsLogService.INDEX)
                .query(QueryBuilders.termQuery("replicationJobId.keyword", id)), RequestOptions.DEFAULT).getCount() >= 3);

        QuartzSchedulerService quartz = TestProgram.service(QuartzSchedulerService.class);
        // Enabling tail sync, shadow copy and index cleanup puts a Quartz job named by the job id
        // into each of these groups. Deleting the instance must remove all of them.
        List<String> groups = List.of("tail_sync", "shadow_copy", "delete_old_documents", "force_merge");
        for (String group : groups) {
            assertTrue(quartz.getJobNames(group).contains(id), group);
        }
        moduleManager().deleteModuleInstance(ReplicationModule.MODULE_ID, id);
        // The id is dropped from jobIds because the instance is already gone. The index is deleted
        // by hand at the end instead.
        jobIds.remove(id);
        assertTrue(manager.getJobs().stream().noneMatch(job -> job.getId().equals(id)));
        for (String group : groups) {
            assertFalse(quartz.getJobNames(group).contains(id), group);
        }
        insert(db, table, 6, now());
        // Row 6 must still be missing after three seconds, which shows that no job is left to
        // replicate it.
        TimeUnit.SECONDS.sleep(3);
        assertEquals(null, source(id, "6"));
        client().indices().delete(new DeleteIndexRequest(id), RequestOptions.DEFAULT);
    }

    @ParameterizedTest
    @EnumSource(Db.class)
    void notifiesAboutReplicatedDocumentsThatMatchAPercolator(Db db) throws Exception {
        String table = createTable(db, "repl_percolated", 3);
        // This yields a lowercase name with hyphens, e.g. "repl_percolated-POSTGRESQL-<millis>"
        // becomes "repl-percolated-postgresql-<millis>".
        String index = (table + "-" + db + "-" + System.currentTimeMillis()).toLowerCase().replace('_', '-');
        // The percolator index is created here with the mapping the query needs only when the
        // program has not already made it.
        if (!TestProgram.service(OpenSearchService.class).existsIndex(PercolatorsManagerImpl.INDEX)) {
            client().indices().create(new CreateIndexRequest(PercolatorsManagerImpl.INDEX).mapping(Map.of("properties", Map.of(
                    "index", Map.of("type", "keyword"), "query", Map.of("type", "percolator"), "name", Map.of("type", "text")))), RequestOptions.DEFAULT);
        }
        // The percolator's id is the target index name, and its query matches only the row named
        // "name2".
        client().index(new IndexRequest(PercolatorsManagerImpl.INDEX).id(index).source(Map.of("index", index,
                "query", Map.of("match", Map.of("name", "name2")))).setRefreshPolicy(WriteRequest.RefreshPolicy.IMMEDIATE), RequestOptions.DEFAULT);
        BlockingQueue<Event> matches = new LinkedBlockingQueue<>();
        // Events on the match topic are queued. poll returns null after 40 seconds, and the
        // following getProperty then fails the test.
        ServiceRegistration<EventHandler> handler = TestProgram.get().getBundleContext().registerService(EventHandler.class, matches::add,
                new Hashtable<>(Map.of(EventConstants.EVENT_TOPIC, PercolatorsManagerImpl.TOPIC_MATCHED)));
        try {
            createJob(db, table, Map.of(ReplicationTarget.INDEX_FIELD, index));
            Event match = matches.poll(40, TimeUnit.SECONDS);
            assertEquals(index, match.getProperty("percolatorId"));
            // Only row 2 matches, and its id arrives as the string "2".
            assertEquals(List.of("2"), match.getProperty("documentIds"));
        } finally {
            handler.unregister();
            client().delete(new DeleteRequest(PercolatorsManagerImpl.INDEX, index), RequestOptions.DEFAULT);
            client().indices().delete(new DeleteIndexRequest(index).indicesOptions(IndicesOptions.lenientExpandOpen()), RequestOptions.DEFAULT);
        }
    }

    @ParameterizedTest
    @EnumSource(Db.class)
    void replicatesACommonTableExpression(Db db) throws Exception {
        String table = createTable(db, "repl_cte_rows", 3);
        // The job reads from the query instead of a table, so "repl_cte" is used only to build the
        // id. The id > 1 filter leaves rows 2 and 3, with their names in upper case.
        String id = createJob(db, "repl_cte", Map.of(ReplicationSource.COMMON_TABLE_EXPRESSION_QUERY_FIELD,
                "SELECT id, UPPER(name) AS name, lastupdate FROM " + table + " WHERE id > 1"));
        await(() -> count(id) == 2);
        assertEquals("NAME3", source(id, "3").get("name"));
        assertEquals(null, source(id, "1"));
    }

    @ParameterizedTest
    @EnumSource(Db.class)
    void tailSyncDeletesAndAddsDocumentsByHandAndByItsCron(Db db) throws Exception {
        String table = createTable(db, "repl_tail", 3);
        String id = createJob(db, table, Map.of(TailSync.TAILSYNC_RELATIVE_END_DATE_FIELD, "0 seconds ago"));
        await(() -> count(id) == 3);
        // the oldest row and one after it
        execute(db, "DELETE FROM " + table + " WHERE id < ?", 3);
        client().delete(new DeleteRequest(id, "3").setRefreshPolicy(WriteRequest.RefreshPolicy.IMMEDIATE), RequestOptions.DEFAULT);

        TestProgram.service(ReplicationManager.class).manualStartOfTailsync(id);
        TailSync tailSync = job(id).getTailSync();
        await(() -> tailSync.getRunCount() == 1);
        assertEquals(List.of(1L, 0L, 2L), List.of(tailSync.getNewRecords(), tailSync.getUpdatedRecords(), tailSync.getDeletedRecords()));
        assertEquals(null, source(id, "1"));
        assertEquals(null, source(id, "2"));
        assertEquals("name3", source(id, "3").get("name"));

        // The update restarts the job, which is why the wait also requires a finished job run
        // before document 3 is deleted. Only a tail sync run can then bring it back.
        updateJob(id, Map.of(TailSync.TAILSYNC_ENABLED_FIELD, true, TailSync.TAILSYNC_CRON_PATTERN_FIELD, "0/1 * * * * ?"));
        // The restarted job's first run replicates every row again, so the document is deleted after it.
        await(() -> job(id).getTailSync().isEnabled() && job(id).getStats().getJobCount() >= 1 && !job(id).getStats().isRunning());
        client().delete(new DeleteRequest(id, "3").setRefreshPolicy(WriteRequest.RefreshPolicy.IMMEDIATE), RequestOptions.DEFAULT);
        await(() -> source(id, "3") != null && job(id).getTailSync().getNewRecords() >= 1);
    }

    @ParameterizedTest
    @EnumSource(Db.class)
    void consistencyCheckFindsADifferenceThatTheShadowCopyRemoves(Db db) throws Exception {
        String table = createTable(db, "repl_shadow", 3);
        // The first check sees all three rows in both the database and the index.
        String id = createJob(db, table, Map.of("replicationConsistencyCheckEnabled", true, "replicationConsistencyCheckFrequency", 2));
        await(() -> job(id).getConsistencyCheck().getRunCount() >= 1);
        assertTrue(job(id).getConsistencyCheck().getLastRunResult().areSourceAndTargetConsistent());
        assertEquals(3, job(id).getConsistencyCheck().getLastRunResult().getSourceCount());

        // A stray document 99 plus the deletion of row 3 leave 2 rows in the source and 4
        // documents in the target, which the next check must report.
        client().index(new IndexRequest(id).id("99").source(Map.of("id", 99, "name", "stray", "lastupdate", now().toInstant().toString())).setRefreshPolicy(WriteRequest.RefreshPolicy.IMMEDIATE), RequestOptions.DEFAULT);
        execute(db, "DELETE FROM " + table + " WHERE id = ?", 3);
        await(() -> {
            ConsistencyCheckResult result = job(id).getConsistencyCheck().getLastRunResult();
            return !result.areSourceAndTargetConsistent() && result.getSourceCount() == 2 && result.getTargetCount() == 4;
        });

        // The shadow copy rebuilds the index from the source, so afterwards only documents 1 and 2
        // remain.
        updateJob(id, Map.of("replicationShadowCopyEnabled", true, "replicationShadowCopyCronPattern", "0/3 * * * * ?"));
        await(() -> job(id).getShadowCopy().isEnabled() && job(id).getShadowCopy().getRunCount() >= 1 && !job(id).getShadowCopy().isRunning());
        client().indices().refresh(new RefreshRequest(id), RequestOptions.DEFAULT);
        assertEquals(2, count(id));
        assertEquals(null, source(id, "99"));
        assertEquals(null, source(id, "3"));
        assertEquals("name2", source(id, "2").get("name"));
    }

    @ParameterizedTest
    @EnumSource(Db.class)
    void indexCleanupDeletesDocumentsOlderThanTheStartDateAndForceMerges(Db db) throws Exception {
        String table = createTable(db, "repl_clean", 2);
        // The delete cron fires on even seconds and the force merge cron on odd seconds.
        String id = createJob(db, table, Map.of("replicationIndexCleanupEnabled", true,
                "replicationIndexCleanupDeleteOldDocumentsCronPattern", "0/2 * * * * ?", "replicationIndexCleanupForceMergeCronPattern", "1/2 * * * * ?"));
        await(() -> count(id) == 2);
        // The 2019 lastupdate is before the job's 2020 start date, which makes this document the
        // one that cleanup deletes.
        client().index(new IndexRequest(id).id("old").source(Map.of("id", 0, "name", "old", "lastupdate", "2019-06-01T00:00:00Z")).setRefreshPolicy(WriteRequest.RefreshPolicy.IMMEDIATE), RequestOptions.DEFAULT);

        await(() -> source(id, "old") == null);
        // The wait for a finished force merge ensures that the count is taken after both cleanup
        // steps.
        await(() -> job(id).getIndexCleanup().getForceMergeLastRunEnd() != null);
        client().indices().refresh(new RefreshRequest(id), RequestOptions.DEFAULT);
        assertEquals(2, count(id));
    }

    @Test
    void refusesStartsThatCannotRun() throws Exception {
        String table = createTable(Db.POSTGRESQL, "repl_refused", 1);
        // The disabled job is still registered. Forced start is refused as disabled, start is
        // refused as already started, and an unknown id is refused as not found.
        String id = createJob(Db.POSTGRESQL, table, Map.of("replicationEnabled", false));
        ReplicationManager manager = TestProgram.service(ReplicationManager.class);
        assertEquals(CoreErrorCode.REPLICATION_JOB_DISABLED,
                assertThrows(ReplicationJobException.class, () -> manager.forcedStartOfReplicationJob(id)).getErrorCode());
        assertThrows(ReplicationJobAlreadyStartedException.class, () -> manager.startReplicationJob(id));
        assertThrows(ReplicationJobNotFoundException.class, () -> manager.startReplicationJob("repl-missing"));
        // After two seconds there is still no index, so a disabled job writes nothing.
        TimeUnit.SECONDS.sleep(2);
        assertFalse(TestProgram.service(OpenSearchService.class).existsIndex(id));
    }

    /**
     * The table with rows 1..n, written in the last hours.
     */
    private static String createTable(Db db, String table, int rows) throws Exception {
        try (Connection connection = db.connect(); Statement statement = connection.createStatement()) {
            // Dropping the table first lets reruns start from the same rows.
            statement.execute("DROP TABLE IF EXISTS " + table);
            statement.execute("CREATE TABLE " + table + " (id INT PRIMARY KEY, name VARCHAR(50), lastupdate " + db.timestampType + ")");
        }
        for (int i = 1; i <= rows; i++) {
            // Row i is dated rows + 1 - i hours back. For rows = 3, rows 1, 2 and 3 are 3, 2 and 1
            // hours old, so any later now() is newer than all of them.
            insert(db, table, i, new Timestamp(System.currentTimeMillis() - TimeUnit.HOURS.toMillis(rows + 1 - i)));
        }
        return table;
    }

    private static void insert(Db db, String table, int id, Timestamp lastUpdate) throws Exception {
        execute(db, "INSERT INTO " + table + " VALUES (?, ?, ?)", id, "name" + id, lastUpdate);
    }

    private String createJob(Db db, String table, Map<String, Object> settings) throws Exception {
        // The job id also serves as the target index name, and the millisecond suffix keeps it
        // unique per run.
        String id = (table + "-" + db + "-" + System.currentTimeMillis()).toLowerCase().replace('_', '-');
        // These are the base settings. The caller's settings are applied on top and win on equal
        // names.
        Map<String, Object> all = new HashMap<>(Map.of(
                ReplicationSource.DATA_SOURCE_NAME_FIELD, db.dataSourceName(), ReplicationSource.TABLE_FIELD, table,
                ReplicationSource.ID_COLUMNS_FIELD, "id", ReplicationSource.LAST_UPDATE_COLUMN_FIELD, "lastupdate",
                ReplicationTarget.INDEX_FIELD, id, ReplicationJobSettings.REPLICATION_START_DATE, "2020-01-01 00:00:00.000",
                ReplicationJobSettings.REPLICATION_DELAY, 0, ReplicationJobSettings.REPLICATION_INTERVAL, 1));
        all.putAll(settings);
        // The id is recorded before the job is created, so the cleanup also runs when the wait
        // below times out.
        jobIds.add(id);
        updateJob(id, all);
        await(() -> job(id) != null);
        return id;
    }

    private static void updateJob(String id, Map<String, Object> settings) throws Exception {
        List<Setting> list = new ArrayList<>();
        settings.forEach((name, value) -> list.add(new SimpleSettingImpl(ReplicationModule.MODULE_ID, id, ReplicationModule.INSTANCE_TYPE, name, null, value)));
        moduleManager().updateSettings(list, true);
    }

    private static ReplicationJob job(String id) throws Exception {
        // Returns null while the manager does not list the job, for example during a restart.
        return TestProgram.service(ReplicationManager.class).getJobs().stream().filter(job -> job.getId().equals(id)).findFirst().orElse(null);
    }

    private static ModuleManagerImpl moduleManager() throws Exception {
        return (ModuleManagerImpl) TestProgram.service(ModuleManager.class);
    }

    private static RestHighLevelClient client() throws Exception {
        return TestProgram.service(OpenSearchService.class).getClient();
    }

    private static Map<String, Object> source(String index, String id) throws Exception {
        return client().get(new GetRequest(index, id), RequestOptions.DEFAULT).getSource();
    }

    /**
     * Returns -1 while the index does not exist yet, so count comparisons in await stay false
     * instead of throwing. The refresh makes recent writes countable.
     */
    private static long count(String index) throws Exception {
        if (!TestProgram.service(OpenSearchService.class).existsIndex(index)) {
            return -1;
        }
        client().indices().refresh(new RefreshRequest(index), RequestOptions.DEFAULT);
        return client().count(new CountRequest(index), RequestOptions.DEFAULT).getCount();
    }

    private static Timestamp now() {
        return new Timestamp(System.currentTimeMillis());
    }

    private static void execute(Db db, String sql, Object... parameters) throws Exception {
        try (Connection connection = db.connect(); PreparedStatement statement = connection.prepareStatement(sql)) {
            for (int i = 0; i < parameters.length; i++) {
                // JDBC parameter positions start at 1.
                statement.setObject(i + 1, parameters[i]);
            }
            statement.executeUpdate();
        }
    }

    /**
     * Waits for the condition; a job that is being restarted is missing for a moment, which makes
     * the condition throw a NullPointerException.
     */
    private static void await(Callable<Boolean> condition) throws Exception {
        // The condition is polled every 200 ms until it holds or 40 seconds pass, after which the
        // test fails with "timed out".
        long end = System.currentTimeMillis() + TimeUnit.SECONDS.toMillis(40);
        while (!holds(condition)) {
            assertTrue(System.currentTimeMillis() < end, "timed out");
            TimeUnit.MILLISECONDS.sleep(200);
        }
    }

    /**
     * Only a NullPointerException counts as false. Any other exception from the condition ends the
     * wait and fails the test.
     */
    private static boolean holds(Callable<Boolean> condition) throws Exception {
        try {
            return condition.call();
        } catch (NullPointerException ex) {
            return false;
        }
    }
}
