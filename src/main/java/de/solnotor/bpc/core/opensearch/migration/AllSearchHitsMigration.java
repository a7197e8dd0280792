/*
 * Copies one index into a fresh index at a higher model version and then points the alias at the
 * copy. The new index gets the old mappings with only the model version in _meta replaced. It is
 * filled page by page from a scroll over the old index, and each page's hits are turned by
 * migrateSearchHit into one bulk request. After a refresh, the alias is switched. Subclasses fix
 * the target version in the constructor, and client and server errors surface as
 * OpenSearchRelatedException.
 */
package de.solnotor.bpc.core.opensearch.migration;

import de.solnotor.bpc.api.exception.IndexMigrationException;
import de.solnotor.bpc.api.exception.OpenSearchRelatedException;
import de.solnotor.bpc.api.service.OpenSearchService;
import de.solnotor.bpc.core.opensearch.OpenSearchServiceImpl;
import de.solnotor.bpc.util.MapUtil;

import java.io.IOException;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.opensearch.OpenSearchException;
import org.opensearch.action.admin.indices.alias.IndicesAliasesRequest;
import org.opensearch.action.admin.indices.alias.IndicesAliasesRequest.AliasActions;
import org.opensearch.action.admin.indices.refresh.RefreshRequest;
import org.opensearch.action.bulk.BulkRequest;
import org.opensearch.action.bulk.BulkResponse;
import org.opensearch.action.index.IndexRequest;
import org.opensearch.action.search.ClearScrollRequest;
import org.opensearch.action.search.SearchRequest;
import org.opensearch.action.search.SearchResponse;
import org.opensearch.action.search.SearchScrollRequest;
import org.opensearch.client.RequestOptions;
import org.opensearch.client.RestHighLevelClient;
import org.opensearch.client.indices.GetMappingsRequest;
import org.opensearch.common.unit.TimeValue;
import org.opensearch.common.xcontent.XContentType;
import org.opensearch.search.SearchHit;
import org.opensearch.search.builder.SearchSourceBuilder;

/**
 * One migration step: every document of the old index, in the order of the old index, is passed
 * through {@link #migrateSearchHit} into a new index at the target model version, with the old
 * index's mappings. Then the alias is moved to the new index and the old index is deleted, in one
 * request. The old index stays searchable while the documents are migrated.
 */
public abstract class AllSearchHitsMigration {

    private static final Logger LOGGER = LogManager.getLogger(AllSearchHitsMigration.class);

    private static final String V1_SETTING_ID_SEPARATOR = ":::";
    /**
     * Documents per scroll page; one page becomes one bulk request holding whatever
     * migrateSearchHit returns for those documents.
     */
    private static final int BATCH_SIZE = 500;
    /**
     * Every scroll call renews the context, so migrating and writing one page must finish within
     * five minutes or the next scroll call finds no context.
     */
    private static final TimeValue SCROLL_KEEP_ALIVE = TimeValue.timeValueMinutes(5);

    private final OpenSearchService oss;
    private final int toModelVersion;

    protected AllSearchHitsMigration(OpenSearchService oss, int toModelVersion) {
        this.oss = oss;
        this.toModelVersion = toModelVersion;
    }

    /**
     * The requests that write the migrated document into the new index, in order; null or an empty
     * list drops the document. This one copies the document unchanged.
     */
    List<IndexRequest> migrateSearchHit(RestHighLevelClient osClient, IndexToMigrate oldIndex, IndexToMigrate newIndex, SearchHit hit) {
        // Keeps the hit's id, so each document lands under the same id in the new index.
        return Collections.singletonList(
                new IndexRequest(newIndex.getName()).id(hit.getId()).source(hit.getSourceAsMap(), XContentType.JSON)
        );
    }

    /**
     * @return the new index, now behind the alias of the old one
     */
    public IndexToMigrate migrateIndex(IndexToMigrate oldIndex) throws IndexMigrationException, OpenSearchRelatedException {
        // Example: alias bpc-x, version 12 and a clock of 1234 give bpc-x-12-1234. The time keeps
        // a rerun of the same step from clashing with an earlier index, and index names must be
        // lowercase.
        IndexToMigrate newIndex = new IndexToMigrate(oldIndex.getAlias(),
                (oldIndex.getAlias() + "-" + toModelVersion + "-" + System.currentTimeMillis()).toLowerCase(Locale.ROOT));
        LOGGER.info("Migrating {} to the model version {} in {}.", oldIndex, toModelVersion, newIndex.getName());
        RestHighLevelClient client = oss.getClient();
        try {
            // Created with the old mappings before any copy, so copied fields are not typed by
            // dynamic mapping.
            oss.createIndex(newIndex.getName(), null, mappingsAtTargetModelVersion(client, oldIndex.getName()));
            copyAllSearchHits(client, oldIndex, newIndex);
            // Makes the copied documents searchable before the alias sends readers to them.
            client.indices().refresh(new RefreshRequest(newIndex.getName()), RequestOptions.DEFAULT);
            // Alias actions in one request apply atomically, so alias readers see the old index or
            // the new one, never both or none. Any failure before this point leaves the alias on
            // the old index.
            client.indices().updateAliases(new IndicesAliasesRequest()
                    .addAliasAction(AliasActions.add().index(newIndex.getName()).alias(newIndex.getAlias()))
                    .addAliasAction(AliasActions.removeIndex().index(oldIndex.getName())), RequestOptions.DEFAULT);
        } catch (IOException | OpenSearchException ex) {
            // The IOException may also carry the failed bulk items from copyAllSearchHits.
            throw new OpenSearchRelatedException(ex);
        }
        return newIndex;
    }

    @SuppressWarnings("unchecked")
    private Map<String, Object> mappingsAtTargetModelVersion(RestHighLevelClient client, String index) throws IOException {
        // The response is read under the same name that was requested, so this needs oldIndex's
        // concrete name. The copy lets _meta be replaced without touching the response.
        Map<String, Object> mappings = new HashMap<>(client.indices()
                .getMapping(new GetMappingsRequest().indices(index), RequestOptions.DEFAULT).mappings().get(index).sourceAsMap());
        // A mapping without _meta starts from an empty map, and other _meta keys survive. For
        // example, {a=1} becomes {a=1} plus the model version key set to the target.
        Map<String, Object> meta = new HashMap<>((Map<String, Object>) mappings.getOrDefault("_meta", Map.of()));
        meta.put(OpenSearchServiceImpl.MODEL_VERSION_META_KEY, toModelVersion);
        mappings.put("_meta", meta);
        return mappings;
    }

    private void copyAllSearchHits(RestHighLevelClient client, IndexToMigrate oldIndex, IndexToMigrate newIndex) throws IOException {
        // Sorting by _doc scrolls in stored order, the cheapest order. The first page comes with
        // this search.
        SearchResponse response = client.search(new SearchRequest(oldIndex.getName()).scroll(SCROLL_KEEP_ALIVE)
                .source(new SearchSourceBuilder().sort("_doc").size(BATCH_SIZE)), RequestOptions.DEFAULT);
        try {
            // An empty page ends the scroll; an empty old index stops here at once and leaves the
            // new index empty.
            while (response.getHits().getHits().length > 0) {
                BulkRequest bulk = new BulkRequest();
                for (SearchHit hit : response.getHits().getHits()) {
                    List<IndexRequest> requests = migrateSearchHit(client, oldIndex, newIndex, hit);
                    if (requests != null) {
                        requests.forEach(bulk::add);
                    }
                }
                // Within one bulk request the requests for one document are applied in their order.
                if (bulk.numberOfActions() > 0) {
                    // A page whose documents were all dropped sends no bulk request.
                    BulkResponse bulkResponse = client.bulk(bulk, RequestOptions.DEFAULT);
                    if (bulkResponse.hasFailures()) {
                        // One failed item aborts the whole migration, and the alias is not moved.
                        throw new IOException(bulkResponse.buildFailureMessage());
                    }
                }
                // Asks for the next page with the latest scroll id, which also renews the
                // keep-alive.
                response = client.scroll(new SearchScrollRequest(response.getScrollId()).scroll(SCROLL_KEEP_ALIVE),
                        RequestOptions.DEFAULT);
            }
        } finally {
            // Runs on success and failure to free the scroll context. response is always the last
            // page received, so its scroll id is current.
            ClearScrollRequest clearScroll = new ClearScrollRequest();
            clearScroll.addScrollId(response.getScrollId());
            client.clearScroll(clearScroll, RequestOptions.DEFAULT);
        }
    }

    /**
     * The document id of a setting in the configuration index: module, instance and name.
     */
    static String createV1SettingId(String moduleId, String instanceId, String settingName) {
        // Example: module m, instance i and setting s give m:::i:::s.
        return moduleId + V1_SETTING_ID_SEPARATOR + instanceId + V1_SETTING_ID_SEPARATOR + settingName;
    }

    /**
     * A setting document of the configuration index.
     */
    static Map<String, Object> createV1SettingMap(String id, String moduleId, String instanceId, String instanceType,
                                                  String name, String type, Object value) {
        return MapUtil.mapOf(
                "id", id,
                "moduleId", moduleId,
                "instanceId", instanceId,
                "instanceType", instanceType,
                "name", name,
                "type", type,
                "value", value
        );
    }
}
