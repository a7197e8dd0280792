/*
 * Wraps one OpenSearch high-level client for the rest of the program. It creates plain indices and
 * alias-managed indices, keeps per-index metadata in the _meta object of the mapping, and forwards
 * document requests while turning a 404 into an index-not-found exception. It also hands out
 * in-memory named locks and per-index preparation states. Metadata writes read the whole _meta
 * object, change one key and write it back under one lock, so every change must go through
 * setMetaDataValue or removeMetaDataValue. The client opened in the constructor lives until
 * shutdownService closes it.
 */
package de.solnotor.bpc.core.opensearch;

import de.solnotor.bpc.api.BpcService;
import de.solnotor.bpc.api.exception.ModuleNotFoundException;
import de.solnotor.bpc.api.exception.OpenSearchIndexMappingNotFoundException;
import de.solnotor.bpc.api.exception.OpenSearchIndexNotFoundException;
import de.solnotor.bpc.api.exception.OpenSearchRelatedException;
import de.solnotor.bpc.api.exception.ServiceNotFoundException;
import de.solnotor.bpc.api.opensearch.BpcIndexCreateCallable;
import de.solnotor.bpc.api.opensearch.BpcIndexState;
import de.solnotor.bpc.api.opensearch.ManagedIndicesHandler;
import de.solnotor.bpc.api.service.OpenSearchService;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.hc.client5.http.config.RequestConfig;
import org.apache.hc.core5.http.HttpHost;
import org.apache.hc.core5.util.Timeout;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.opensearch.OpenSearchException;
import org.opensearch.action.admin.cluster.health.ClusterHealthRequest;
import org.opensearch.action.admin.indices.alias.Alias;
import org.opensearch.action.admin.indices.alias.get.GetAliasesRequest;
import org.opensearch.action.admin.indices.flush.FlushRequest;
import org.opensearch.action.admin.indices.refresh.RefreshRequest;
import org.opensearch.action.ingest.GetPipelineRequest;
import org.opensearch.action.ingest.PutPipelineRequest;
import org.opensearch.action.bulk.BulkRequest;
import org.opensearch.action.bulk.BulkResponse;
import org.opensearch.action.delete.DeleteRequest;
import org.opensearch.action.delete.DeleteResponse;
import org.opensearch.action.get.GetRequest;
import org.opensearch.action.get.GetResponse;
import org.opensearch.action.index.IndexRequest;
import org.opensearch.action.index.IndexResponse;
import org.opensearch.action.search.SearchRequest;
import org.opensearch.action.search.SearchResponse;
import org.opensearch.client.RequestOptions;
import org.opensearch.client.RestClient;
import org.opensearch.client.RestHighLevelClient;
import org.opensearch.client.indices.CreateIndexRequest;
import org.opensearch.client.indices.GetIndexRequest;
import org.opensearch.client.indices.GetMappingsRequest;
import org.opensearch.client.indices.PutMappingRequest;
import org.opensearch.cluster.metadata.MappingMetadata;
import org.opensearch.common.settings.Settings;
import org.opensearch.common.unit.TimeValue;
import org.opensearch.common.xcontent.XContentType;
import org.opensearch.core.common.bytes.BytesArray;
import org.opensearch.core.rest.RestStatus;
import org.osgi.framework.BundleContext;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

public class OpenSearchServiceImpl implements OpenSearchService, BpcService {

    private static final Logger LOGGER = LogManager.getLogger(OpenSearchServiceImpl.class);

    /**
     * Key in the _meta object of an index whose numeric value getModelVersion returns.
     */
    public static final String MODEL_VERSION_META_KEY = "modelVersion";

    private static final String META = "_meta";
    /**
     * Name of the ingest pipeline that getAttachmentsPipelineName creates once and then returns.
     */
    private static final String ATTACHMENTS_PIPELINE_NAME = "bpc-attachments";
    // The ingest-attachment plugin is not installed, so the pipeline only passes the documents through.
    private static final String ATTACHMENTS_PIPELINE_SOURCE =
            "{\"description\":\"Documents with synced files\",\"processors\":[]}";
    /**
     * Class-path folder of managed index definitions. readManagedIndexDefinition appends the alias
     * and .json, so alias tasks gives opensearch/managed-indices/tasks.json.
     */
    private static final String MANAGED_INDICES_PATH = "opensearch/managed-indices/";
    /**
     * A timestamp to the millisecond, 17 digits, appended to managed index names. Two indices for
     * the same alias created in different milliseconds therefore get different names.
     */
    private static final DateTimeFormatter INDEX_SUFFIX = DateTimeFormatter.ofPattern("yyyyMMddHHmmssSSS");
    // Single node: one shard and no replicas, so the indices turn green.
    private static final Map<String, Object> DEFAULT_INDEX_CREATION_SETTINGS =
            Map.of("index.number_of_shards", 1, "index.number_of_replicas", 0);

    private final BundleContext bundleContext;
    private final RestHighLevelClient client;
    /**
     * One state per index name, created on first request and never removed, so every caller sees
     * the same prepared flag.
     */
    private final Map<String, BpcIndexState> indexStates = new ConcurrentHashMap<>();
    /**
     * Names of the locks currently held. They exist only in this object's memory, so they order
     * the callers of this instance and not other processes that use the cluster.
     */
    private final Set<String> locks = ConcurrentHashMap.newKeySet();
    /**
     * Orders the read, change and write of _meta in setMetaDataValue and removeMetaDataValue, so
     * that two keys written at the same time don't overwrite each other's change.
     */
    private final Object metaDataLock = new Object();
    /**
     * Set only after the pipeline was found or created; read and written only inside the
     * synchronized getAttachmentsPipelineName.
     */
    private boolean attachmentsPipelineChecked;

    /**
     * The URL supplies scheme, host and port of the node the client talks to. No request is sent
     * here, so an unreachable node shows up only on the first call.
     */
    public OpenSearchServiceImpl(final BundleContext bundleContext, final String openSearchUrl) {
        LOGGER.debug("OpenSearchServiceImpl bundleContext={}, openSearchUrl={}", bundleContext, openSearchUrl);
        this.bundleContext = bundleContext;
        this.client = new RestHighLevelClient(RestClient.builder(HttpHost.create(URI.create(openSearchUrl))));
    }

    @Override
    public BundleContext getBundleContext() {
        return this.bundleContext;
    }

    @Override
    public void shutdownService() {
        LOGGER.debug("shutdownService");
        // A failure to close is only logged, not thrown.
        try {
            this.client.close();
        } catch (IOException ex) {
            LOGGER.error("Failed to close the OpenSearch client.", ex);
        }
    }

    @Override
    public RestHighLevelClient getClient() {
        return this.client;
    }

    @Override
    public BpcIndexState getIndexState(String index) {
        // computeIfAbsent gives concurrent first calls for one name the same IndexState object.
        return this.indexStates.computeIfAbsent(index, IndexState::new);
    }

    @Override
    public boolean existsIndex(String indexOrAlias) throws OpenSearchRelatedException {
        LOGGER.debug("existsIndex indexOrAlias={}", indexOrAlias);
        try {
            // An alias name counts as well: the request resolves it to its indices.
            return this.client.indices().exists(new GetIndexRequest(indexOrAlias), RequestOptions.DEFAULT);
        } catch (IOException | OpenSearchException ex) {
            throw new OpenSearchRelatedException(ex);
        }
    }

    @Override
    public String createIndex(String index, Map<String, Object> settings, Map<String, Object> mappings)
            throws OpenSearchRelatedException {
        LOGGER.debug("createIndex index={}", index);
        // Null settings take the one-shard, no-replica defaults. Explicit settings replace the
        // defaults entirely rather than being merged with them, unlike in createManagedIndex.
        CreateIndexRequest request = new CreateIndexRequest(index)
                .settings(settings == null ? getDefaultIndexCreationSettings() : settings);
        if (mappings != null) {
            request.mapping(mappings);
        }
        try {
            // Returns the index name that the server reports as created.
            return this.client.indices().create(request, RequestOptions.DEFAULT).index();
        } catch (IOException | OpenSearchException ex) {
            throw new OpenSearchRelatedException(ex);
        }
    }

    @Override
    public Map<String, Object> getDefaultIndexCreationSettings() {
        // The map made by Map.of is immutable, so callers that want to change it must copy it
        // first.
        return DEFAULT_INDEX_CREATION_SETTINGS;
    }

    @Override
    public ManagedIndicesHandler getManagedIndicesHandler() {
        // Each call of the returned handler creates a new timestamped index for the alias it is
        // given.
        return this::createManagedIndex;
    }

    /**
     * Creates {@code <alias>-<timestamp>} from the definition {@code opensearch/managed-indices/<alias>.json},
     * with the alias pointing at it.
     */
    @SuppressWarnings("unchecked")
    private String createManagedIndex(String alias) throws OpenSearchRelatedException {
        LOGGER.debug("createManagedIndex alias={}", alias);
        // The definition is read before anything is created, so a missing or unreadable resource
        // fails without touching the cluster.
        Map<String, Object> definition = readManagedIndexDefinition(alias);
        // Lower-cased because OpenSearch requires lowercase index names; alias Tasks gives tasks-
        // followed by the 17 timestamp digits.
        String index = (alias + "-" + LocalDateTime.now().format(INDEX_SUFFIX)).toLowerCase(Locale.ROOT);
        if (!IndexNameValidator.isValidIndexName(index)) {
            throw new OpenSearchRelatedException("Invalid index name ${index}.", Map.of("index", index));
        }
        // Both sides are flattened first, so nested and dotted keys override each other.
        Settings settings = Settings.builder().loadFromMap(DEFAULT_INDEX_CREATION_SETTINGS)
                .put(Settings.builder().loadFromMap((Map<String, Object>) definition.getOrDefault("settings", Map.of())).build())
                .build();
        // The definition's settings are put after the defaults, so they win. A definition with
        // {"index":{"number_of_replicas":1}} replaces the default 0, while number_of_shards stays
        // 1. The alias is attached in the same create request. Indices that already carry the
        // alias keep it, and an alias that spans several indices makes readMetaData and
        // getMappingMetaData fail for it.
        CreateIndexRequest request = new CreateIndexRequest(index).settings(settings).alias(new Alias(alias));
        // Mappings are optional in the definition; without them the index maps fields dynamically
        // from the documents it receives.
        if (definition.get("mappings") != null) {
            request.mapping((Map<String, Object>) definition.get("mappings"));
        }
        try {
            String created = this.client.indices().create(request, RequestOptions.DEFAULT).index();
            LOGGER.info("Created the managed index {} with the alias {}.", created, alias);
            return created;
        } catch (IOException | OpenSearchException ex) {
            throw new OpenSearchRelatedException(ex);
        }
    }

    private static Map<String, Object> readManagedIndexDefinition(String alias) throws OpenSearchRelatedException {
        String resource = MANAGED_INDICES_PATH + alias + ".json";
        try (InputStream in = OpenSearchServiceImpl.class.getClassLoader().getResourceAsStream(resource)) {
            // A null stream means there is no such resource. It becomes an exception that names
            // the resource and the alias, rather than a NullPointerException inside readValue.
            if (in == null) {
                throw new OpenSearchRelatedException("There is no definition ${resource} of the managed index ${alias}.",
                        Map.of("resource", resource, "alias", alias));
            }
            // Only a JSON object is accepted at the top level; an array or malformed JSON raises
            // an IOException, which is wrapped below.
            return new ObjectMapper().readValue(in, new TypeReference<Map<String, Object>>() { });
        } catch (IOException ex) {
            throw new OpenSearchRelatedException(ex);
        }
    }

    @Override
    public Object getMetaDataValue(String index, String key) {
        try {
            // Any failure gives null rather than an exception, including a missing index or an
            // alias over several indices, so null also stands for a value that could not be read.
            return readMetaData(index).get(key);
        } catch (IOException | RuntimeException ex) {
            LOGGER.debug("Failed to read the metadata {} of the index {}.", key, index, ex);
            return null;
        }
    }

    @Override
    public void setMetaDataValue(String index, String key, Object value) throws OpenSearchRelatedException {
        LOGGER.debug("setMetaDataValue index={}, key={}", index, key);
        synchronized (this.metaDataLock) {
            try {
                // A failing read leaves _meta unchanged. The IllegalStateException for an alias
                // over several indices is wrapped here as well.
                Map<String, Object> meta = readMetaData(index);
                meta.put(key, value);
                writeMetaData(index, meta);
            } catch (IOException | RuntimeException ex) {
                throw new OpenSearchRelatedException(ex);
            }
        }
    }

    @Override
    public void removeMetaDataValue(String index, String key) throws OpenSearchRelatedException {
        LOGGER.debug("removeMetaDataValue index={}, key={}", index, key);
        synchronized (this.metaDataLock) {
            try {
                Map<String, Object> meta = readMetaData(index);
                // Writes only when the key was present, so removing a missing key sends no
                // request. HashMap.remove also returns null for a key mapped to null, so such a
                // key is removed locally but not written back.
                if (meta.remove(key) != null) {
                    writeMetaData(index, meta);
                }
            } catch (IOException | RuntimeException ex) {
                throw new OpenSearchRelatedException(ex);
            }
        }
    }

    /**
     * The {@code _meta} object of the index, or of the one index behind the alias; empty when there is none.
     */
    @SuppressWarnings("unchecked")
    private Map<String, Object> readMetaData(String index) throws IOException {
        // Asking for the mapping of an alias returns one entry per index behind it, hence the size
        // check.
        Map<String, MappingMetadata> mappings = this.client.indices()
                .getMapping(new GetMappingsRequest().indices(index), RequestOptions.DEFAULT).mappings();
        if (mappings.size() != 1) {
            throw new IllegalStateException("Expected one index for " + index + " but found " + mappings.keySet());
        }
        Object meta = mappings.values().iterator().next().sourceAsMap().get(META);
        // Copied into a new HashMap so the callers can change it. A _meta value that isn't an
        // object is treated as empty and is replaced on the next write.
        return meta instanceof Map ? new HashMap<>((Map<String, Object>) meta) : new HashMap<>();
    }

    /**
     * Only _meta is sent, so the field mappings stay as they are.
     */
    private void writeMetaData(String index, Map<String, Object> meta) throws IOException {
        // The stored _meta object is replaced as a whole.
        this.client.indices().putMapping(new PutMappingRequest(index).source(Map.of(META, meta)), RequestOptions.DEFAULT);
    }

    @Override
    public MappingMetadata getMappingMetaData(String indexOrAlias)
            throws OpenSearchRelatedException, OpenSearchIndexNotFoundException, OpenSearchIndexMappingNotFoundException {
        // A 404 from the server becomes OpenSearchIndexNotFoundException through call.
        Map<String, MappingMetadata> mappings = call(indexOrAlias, () -> this.client.indices()
                .getMapping(new GetMappingsRequest().indices(indexOrAlias), RequestOptions.DEFAULT).mappings());
        // An alias over several indices, or an index without a mapping, ends here as
        // mapping-not-found.
        if (mappings.size() != 1 || mappings.values().iterator().next() == null) {
            throw new OpenSearchIndexMappingNotFoundException(indexOrAlias);
        }
        return mappings.values().iterator().next();
    }

    @Override
    public IndexResponse index(IndexRequest request, RequestOptions options) throws OpenSearchRelatedException, OpenSearchIndexNotFoundException {
        // The request's own index name goes into the exception, which is the alias name when the
        // request targets an alias.
        return call(request.index(), () -> this.client.index(request, options));
    }

    @Override
    public GetResponse get(GetRequest request, RequestOptions options) throws OpenSearchRelatedException, OpenSearchIndexNotFoundException {
        return call(request.index(), () -> this.client.get(request, options));
    }

    @Override
    public SearchResponse search(SearchRequest request, RequestOptions options) throws OpenSearchRelatedException, OpenSearchIndexNotFoundException {
        // Several target indices are joined with commas for the exception, so indices a and b give
        // a,b.
        return call(String.join(",", request.indices()), () -> this.client.search(request, options));
    }

    @Override
    public DeleteResponse delete(DeleteRequest request, RequestOptions options) throws OpenSearchRelatedException, OpenSearchIndexNotFoundException {
        return call(request.index(), () -> this.client.delete(request, options));
    }

    @Override
    public BulkResponse bulk(BulkRequest request, RequestOptions options) throws OpenSearchRelatedException, OpenSearchIndexNotFoundException {
        // getIndices collects the indices of all items in the bulk request.
        return call(String.join(",", request.getIndices()), () -> this.client.bulk(request, options));
    }

    /**
     * Lets call wrap any client method that throws IOException in one lambda.
     */
    private interface OpenSearchCall<T> {
        T call() throws IOException;
    }

    /**
     * Runs a request; a missing index gives OpenSearchIndexNotFoundException, any other failure
     * OpenSearchRelatedException.
     */
    private static <T> T call(String index, OpenSearchCall<T> request) throws OpenSearchRelatedException, OpenSearchIndexNotFoundException {
        try {
            return request.call();
        } catch (OpenSearchException ex) {
            // Only a 404 status is mapped; other server errors, such as a 400, keep their cause
            // inside OpenSearchRelatedException.
            if (ex.status() == RestStatus.NOT_FOUND) {
                throw new OpenSearchIndexNotFoundException(index);
            }
            throw new OpenSearchRelatedException(ex);
        } catch (IOException ex) {
            throw new OpenSearchRelatedException(ex);
        }
    }

    @Override
    public int getModelVersion(String indexOrAlias) {
        // A missing _meta, a value that isn't a number, or a read failure all give 0; a stored 3.0
        // gives 3 through intValue.
        return getMetaDataValue(indexOrAlias, MODEL_VERSION_META_KEY) instanceof Number version ? version.intValue() : 0;
    }

    @Override
    public boolean acquireLock(String name) {
        LOGGER.debug("acquireLock name={}", name);
        // Set.add returns false when the name is taken, so a second acquire by the same caller
        // also fails: the lock is not reentrant.
        return this.locks.add(name);
    }

    @Override
    public void releaseLock(String name) {
        LOGGER.debug("releaseLock name={}", name);
        // No owner is checked, so any caller can free a lock taken by another.
        this.locks.remove(name);
    }

    @Override
    public Set<String> getIndexNamesWithAlias(String alias) throws OpenSearchRelatedException {
        // Returns a mutable copy of the index names; an alias over tasks-1 and tasks-2 gives both.
        try {
            // A missing alias gives a response without indices rather than an exception.
            return new HashSet<>(this.client.indices().getAlias(new GetAliasesRequest(alias), RequestOptions.DEFAULT)
                    .getAliases().keySet());
        } catch (IOException | OpenSearchException ex) {
            throw new OpenSearchRelatedException(ex);
        }
    }

    @Override
    public void flushIndices(String... indices) throws OpenSearchRelatedException {
        LOGGER.debug("flushIndices indices={}", (Object) indices);
        try {
            // Refresh comes first so that recently indexed documents become searchable, then flush
            // writes them to disk; both act on the same indices.
            this.client.indices().refresh(new RefreshRequest(indices), RequestOptions.DEFAULT);
            this.client.indices().flush(new FlushRequest(indices), RequestOptions.DEFAULT);
        } catch (IOException | OpenSearchException ex) {
            throw new OpenSearchRelatedException(ex);
        }
    }

    @Override
    public boolean waitForOpenSearch(int timeoutSeconds, String index) {
        LOGGER.debug("waitForOpenSearch timeoutSeconds={}, index={}", timeoutSeconds, index);
        // A null index asks for the health of the whole cluster instead of one index.
        ClusterHealthRequest request = index == null ? new ClusterHealthRequest() : new ClusterHealthRequest(index);
        // Yellow is enough: all primary shards are assigned; green is not awaited.
        request.waitForYellowStatus().timeout(TimeValue.timeValueSeconds(timeoutSeconds));
        // The HTTP response must be awaited longer than the server waits.
        RequestOptions options = RequestOptions.DEFAULT.toBuilder()
                .setRequestConfig(RequestConfig.custom().setResponseTimeout(Timeout.ofSeconds(timeoutSeconds + 30L)).build())
                .build();
        try {
            // isTimedOut is true when yellow wasn't reached in time. With 60 seconds the server
            // answers after at most 60 s and the client gives up after 90 s. Any failure gives
            // false rather than an exception.
            return !this.client.cluster().health(request, options).isTimedOut();
        } catch (IOException | OpenSearchException ex) {
            LOGGER.warn("Failed to get the health of OpenSearch.", ex);
            return false;
        }
    }

    @Override
    public synchronized String getAttachmentsPipelineName(String index) {
        // The check runs once per service object; after it has succeeded, later calls return the
        // name without asking the cluster.
        if (!this.attachmentsPipelineChecked) {
            try {
                if (!this.client.ingest().getPipeline(new GetPipelineRequest(ATTACHMENTS_PIPELINE_NAME),
                        RequestOptions.DEFAULT).isFound()) {
                    this.client.ingest().putPipeline(new PutPipelineRequest(ATTACHMENTS_PIPELINE_NAME,
                            new BytesArray(ATTACHMENTS_PIPELINE_SOURCE.getBytes(StandardCharsets.UTF_8)),
                            XContentType.JSON), RequestOptions.DEFAULT);
                    LOGGER.info("Created the ingest pipeline {}.", ATTACHMENTS_PIPELINE_NAME);
                }
                // Set only on success, so a failed creation is tried again on the next call; the
                // name is returned either way.
                this.attachmentsPipelineChecked = true;
            } catch (IOException | OpenSearchException ex) {
                LOGGER.error("Failed to create the ingest pipeline {}.", ATTACHMENTS_PIPELINE_NAME, ex);
            }
        }
        return ATTACHMENTS_PIPELINE_NAME;
    }

    /**
     * Tracks whether an index has been ensured to exist since the last reset. prepareUsing is
     * synchronized per state, so for one name only one caller at a time runs the create callable.
     */
    private class IndexState implements BpcIndexState {

        private final String index;
        /**
         * volatile so that isValid, which isn't synchronized, sees a change made in prepareUsing
         * or reset.
         */
        private volatile boolean prepared;

        IndexState(String index) {
            this.index = index;
        }

        @Override
        public synchronized void prepareUsing(BpcIndexCreateCallable createCallable)
                throws OpenSearchRelatedException, ServiceNotFoundException, ModuleNotFoundException {
            // Once prepared, the index isn't checked again: if it was deleted meanwhile, reset
            // must come first or it won't be recreated. If the index already exists, the callable
            // is not run.
            if (!this.prepared && !existsIndex(this.index)) {
                createCallable.createIndex(OpenSearchServiceImpl.this);
            }
            // Set even when the index already existed, and left false when the callable or the
            // existence check throws.
            this.prepared = true;
        }

        @Override
        public boolean isValid() {
            try {
                // Both conditions must hold; an index deleted after preparation makes this false
                // while prepared stays true.
                return this.prepared && existsIndex(this.index);
            } catch (OpenSearchRelatedException ex) {
                LOGGER.warn("Failed to check the index {}.", this.index, ex);
                return false;
            }
        }

        @Override
        public void reset() {
            // The next prepareUsing checks for the index again and creates it if it is gone.
            this.prepared = false;
        }
    }
}
