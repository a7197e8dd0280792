/*
 * Tests index migration by replacing the indices behind four aliases with copies at old model
 * versions, restarting the program so its startup migration runs, and then checking the model
 * versions and the converted documents. Migration is also called directly, to show that it is
 * idempotent on a current index. Further checks show that a held lock, a version above the current
 * one and a version below the supported range each make migration throw. replaceByOldIndex builds
 * the old index and switches the alias to it; documents reads an index back keyed by document id.
 */
package de.solnotor.bpc.core.opensearch.migration;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.solnotor.bpc.api.exception.IndexMigrationException;
import de.solnotor.bpc.api.service.OpenSearchService;
import de.solnotor.bpc.core.TestProgram;
import de.solnotor.bpc.core.exception.CoreErrorCode;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;
import org.opensearch.action.admin.indices.alias.Alias;
import org.opensearch.action.admin.indices.alias.IndicesAliasesRequest;
import org.opensearch.action.admin.indices.alias.IndicesAliasesRequest.AliasActions;
import org.opensearch.action.admin.indices.delete.DeleteIndexRequest;
import org.opensearch.action.bulk.BulkRequest;
import org.opensearch.action.index.IndexRequest;
import org.opensearch.action.search.SearchRequest;
import org.opensearch.action.support.WriteRequest;
import org.opensearch.client.RequestOptions;
import org.opensearch.client.RestHighLevelClient;
import org.opensearch.client.indices.CreateIndexRequest;
import org.opensearch.client.indices.GetMappingsRequest;
import org.opensearch.index.query.QueryBuilders;
import org.opensearch.index.reindex.DeleteByQueryRequest;
import org.opensearch.index.reindex.ReindexRequest;
import org.opensearch.search.SearchHit;
import org.opensearch.search.builder.SearchSourceBuilder;

class BpcIndicesMigratorTest {

    private static final String CONFIGURATION = "bpc-configuration";
    private static final String NOTIFICATION = "bpc-notification";
    private static final String AUDITLOG = "bpc-auditlog";
    private static final String STORE_MONITOR_VIEWS = "bpc-store-monitor-views";

    @Test
    void startMigratesOldIndicesToTheirCurrentModelVersionsAndLeavesCurrentOnesAlone() throws Exception {
        OpenSearchService oldOss = TestProgram.service(OpenSearchService.class);
        // The audit log's index, with its mappings, is created on the first entry.
        oldOss.getIndexState(AUDITLOG).prepareUsing(o -> o.getManagedIndicesHandler().createManagedIndex(AUDITLOG));
        // The ids 42 and 7 are numbers here. The assertions after the restart expect them as the
        // strings "42" and "7".
        Map<String, Object> detailView = Map.of("tabs", List.of(Map.of("formConfig", Map.of("metaData", Map.of("id", 42)))));
        // Version 31 configuration documents in the old setting shape, including four separate
        // monitor settings that migration is expected to merge into one.
        replaceByOldIndex(oldOss, CONFIGURATION, 31, List.of(
                setting("monitor", "m1", "inubit_proxyId", "proxy1"),
                setting("monitor", "m1", "inubit_baseUrl", "http://host/"),
                setting("monitor", "m1", "inubit_referenceEndpoint", "/ep"),
                setting("monitor", "m1", "inubit_dbTablePrefix", "pre_"),
                setting("monitor", "m1", "detailView_popupConfig", detailView),
                setting("forms", "f1", "embeddedForm", Map.of("metaData", Map.of("id", 7))),
                setting("logservice", "l1", "shouldConfigureChildData", false),
                setting("logservice", "l1", "openSearchChildIndex", "child"),
                setting("test", "t1", "kept", "unchanged")));
        // Each remaining alias gets one document whose id starts with "test-", stored at version
        // 1.
        replaceByOldIndex(oldOss, NOTIFICATION, 1, List.of(Map.of("id", "test-n1", "message", "hello")));
        replaceByOldIndex(oldOss, AUDITLOG, 1, List.of(Map.of("id", "test-a1", "message", "entry")));
        replaceByOldIndex(oldOss, STORE_MONITOR_VIEWS, 1, List.of(Map.of("id", "test-v1",
                "value", Map.of("views", List.of("v"), "activeView", "v"))));

        // The restart is what runs the startup migration. The service is looked up again
        // afterwards instead of reusing oldOss.
        TestProgram.restart();
        OpenSearchService oss = TestProgram.service(OpenSearchService.class);

        Map<String, Integer> currentVersions = Map.of(CONFIGURATION, 36, NOTIFICATION, 4, AUDITLOG, 2, STORE_MONITOR_VIEWS, 2);
        // The alias is passed as the assertion message, so a failure names the index that has the
        // wrong version.
        currentVersions.forEach((alias, version) -> assertEquals(version, oss.getModelVersion(alias), alias));
        Map<String, Map<String, Object>> settings = documents(oss, CONFIGURATION);
        assertEquals("bpc://backendconnection/proxy1/http://host/ep?prefix=pre_",
                settings.get("monitor:::m1:::httpProxy_referenceEndpoint").get("value"));
        for (String name : List.of("inubit_proxyId", "inubit_baseUrl", "inubit_referenceEndpoint", "inubit_dbTablePrefix")) {
            assertFalse(settings.containsKey("monitor:::m1:::" + name), name);
        }
        assertEquals(Map.of("tabs", List.of(Map.of("formConfig", Map.of("metaData", Map.of("id", "42"))))),
                settings.get("monitor:::m1:::detailView_popupConfig").get("value"));
        assertEquals(Map.of("metaData", Map.of("id", "7")), settings.get("forms:::f1:::embeddedForm").get("value"));
        // The stored false must come back as true after migration.
        assertEquals(true, settings.get("logservice:::l1:::shouldConfigureChildData").get("value"));
        assertEquals("unchanged", settings.get("test:::t1:::kept").get("value"));
        // Migration also adds a _core setting that was not among the planted documents.
        assertTrue(settings.containsKey("_core:::noinstance:::bpcBaseUrl"));
        assertEquals("hello", documents(oss, NOTIFICATION).get("test-n1").get("message"));
        assertEquals("entry", documents(oss, AUDITLOG).get("test-a1").get("message"));
        // The keys "views" and "activeView" are renamed to "grids" and "activeGrid"; the values
        // stay the same.
        assertEquals(Map.of("grids", List.of("v"), "activeGrid", "v"), documents(oss, STORE_MONITOR_VIEWS).get("test-v1").get("value"));

        Set<String> current = oss.getIndexNamesWithAlias(CONFIGURATION);
        // Calling the configuration migration on an index that is already current returns that
        // index's name and leaves the alias where it was.
        assertEquals(current.iterator().next(), new BpcIndicesMigrator(oss).migrateBpcConfigurationIndex());
        assertEquals(current, oss.getIndexNamesWithAlias(CONFIGURATION));
        // Only the documents of the test instances are removed, so the _core setting and the
        // program's own settings remain in the shared index.
        oss.getClient().deleteByQuery(new DeleteByQueryRequest(CONFIGURATION).setRefresh(true)
                .setQuery(QueryBuilders.termsQuery("instanceId", "m1", "f1", "l1", "t1")), RequestOptions.DEFAULT);
    }

    @Test
    void heldLockAndModelVersionFromTheFutureOrBelowTheLowestSupportedStopTheMigration() throws Exception {
        OpenSearchService oss = TestProgram.service(OpenSearchService.class);
        BpcIndicesMigrator migrator = new BpcIndicesMigrator(oss);
        // While the test holds the lock named after the configuration alias, migration throws an
        // unexpected-error code instead of waiting.
        assertTrue(oss.acquireLock(CONFIGURATION));
        try {
            assertEquals(CoreErrorCode.INDEX_MIGRATION_UNEXPECTED_ERROR,
                    assertThrows(IndexMigrationException.class, migrator::migrateBpcConfigurationIndex).getErrorCode());
        } finally {
            oss.releaseLock(CONFIGURATION);
        }

        String alias = "test-future-" + System.nanoTime();
        // The _meta modelVersion 3 is above the audit log's current version 2, which is expected
        // to be refused.
        oss.getClient().indices().create(new CreateIndexRequest(alias + "-index").alias(new Alias(alias))
                .mapping(Map.of("_meta", Map.of("modelVersion", 3))), RequestOptions.DEFAULT);
        try {
            assertEquals(CoreErrorCode.INDEX_MIGRATION_NOT_ALLOWED_VERSION,
                    assertThrows(IndexMigrationException.class, () -> migrator.migrateBpcAuditlogIndex(alias)).getErrorCode());
        } finally {
            oss.getClient().indices().delete(new DeleteIndexRequest(alias + "-index"), RequestOptions.DEFAULT);
        }

        String oldAlias = "test-unsupported-" + System.nanoTime();
        // Version 5 is far below the configuration's current 36, and migration must refuse it as
        // unsupported rather than try to convert it.
        oss.getClient().indices().create(new CreateIndexRequest(oldAlias + "-index").alias(new Alias(oldAlias))
                .mapping(Map.of("_meta", Map.of("modelVersion", 5))), RequestOptions.DEFAULT);
        try {
            assertEquals(CoreErrorCode.INDEX_MIGRATION_NOT_ALLOWED_VERSION,
                    assertThrows(IndexMigrationException.class, () -> migrator.migrateBpcConfigurationIndex(oldAlias)).getErrorCode());
        } finally {
            oss.getClient().indices().delete(new DeleteIndexRequest(oldAlias + "-index"), RequestOptions.DEFAULT);
        }
    }

    private static Map<String, Object> setting(String moduleId, String instanceId, String name, Object value) {
        // The id and map come from the migration's own version 1 helpers, so the documents have
        // exactly the shape that the old index holds.
        String id = AllSearchHitsMigration.createV1SettingId(moduleId, instanceId, name);
        return AllSearchHitsMigration.createV1SettingMap(id, moduleId, instanceId, "test", name, "json", value);
    }

    /**
     * Puts a new index at the model version behind the alias, with the documents of the index that was
     * there (and its mappings) and the given ones, and deletes the index that was there.
     */
    private static void replaceByOldIndex(OpenSearchService oss, String alias, int modelVersion,
                                          List<Map<String, Object>> documents) throws Exception {
        RestHighLevelClient client = oss.getClient();
        // When the alias has no index yet, no mappings are copied, nothing is reindexed and no
        // index is removed.
        Set<String> current = oss.getIndexNamesWithAlias(alias);
        Map<String, Object> mappings = new HashMap<>();
        if (!current.isEmpty()) {
            // The first mapping of the indices behind the alias is taken, which is enough when the
            // alias names a single index.
            mappings.putAll(client.indices().getMapping(new GetMappingsRequest().indices(alias), RequestOptions.DEFAULT)
                    .mappings().values().iterator().next().sourceAsMap());
        }
        // The copied mappings keep the field types, while _meta is replaced so that the new index
        // reports the requested old version.
        mappings.put("_meta", Map.of("modelVersion", modelVersion));
        String oldIndex = alias + "-test-" + System.nanoTime();
        oss.createIndex(oldIndex, null, mappings);
        if (!current.isEmpty()) {
            // The existing documents are copied into the old index before the given documents are
            // added, so a given document with the same id overwrites the copied one.
            client.reindex(new ReindexRequest().setSourceIndices(alias).setDestIndex(oldIndex), RequestOptions.DEFAULT);
        }
        // The IMMEDIATE refresh makes the documents searchable once bulk returns.
        BulkRequest bulk = new BulkRequest().setRefreshPolicy(WriteRequest.RefreshPolicy.IMMEDIATE);
        documents.forEach(document -> bulk.add(new IndexRequest(oldIndex).id((String) document.get("id")).source(document)));
        client.bulk(bulk, RequestOptions.DEFAULT);
        // Adding the alias and removing the previous indices go in one aliases request, so the
        // alias never points at both sets. removeIndex deletes those indices outright.
        IndicesAliasesRequest aliases = new IndicesAliasesRequest()
                .addAliasAction(AliasActions.add().index(oldIndex).alias(alias));
        current.forEach(index -> aliases.addAliasAction(AliasActions.removeIndex().index(index)));
        client.indices().updateAliases(aliases, RequestOptions.DEFAULT);
    }

    private static Map<String, Map<String, Object>> documents(OpenSearchService oss, String alias) throws Exception {
        Map<String, Map<String, Object>> documents = new HashMap<>();
        // At most 10000 hits are fetched. Documents are keyed by their id, and each value is the
        // document source as a map.
        for (SearchHit hit : oss.getClient().search(new SearchRequest(alias).source(new SearchSourceBuilder().size(10000)),
                RequestOptions.DEFAULT).getHits().getHits()) {
            documents.put(hit.getId(), hit.getSourceAsMap());
        }
        return documents;
    }
}
