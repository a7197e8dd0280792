/*
 * Single entry point to the program's OpenSearch cluster. It covers index creation and existence,
 * per-index metadata such as the model version, named locks, flushing, and waiting for cluster
 * health. It also wraps the document requests and reports a missing index as its own exception.
 * Indices are addressed by name or by alias; the alias methods resolve to the index or indices
 * behind it.
 */
package de.solnotor.bpc.api.service;

import de.solnotor.bpc.api.exception.OpenSearchIndexMappingNotFoundException;
import de.solnotor.bpc.api.exception.OpenSearchIndexNotFoundException;
import de.solnotor.bpc.api.exception.OpenSearchRelatedException;
import de.solnotor.bpc.api.opensearch.BpcIndexState;
import de.solnotor.bpc.api.opensearch.ManagedIndicesHandler;

import java.util.Map;
import java.util.Set;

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
import org.opensearch.client.RestHighLevelClient;
import org.opensearch.cluster.metadata.MappingMetadata;

/**
 * Access to the program's OpenSearch cluster.
 */
public interface OpenSearchService {

    /**
     * The client behind this service, for requests that the methods here do not wrap.
     */
    RestHighLevelClient getClient();

    /**
     * The one state object of the index; the same object for every call with that name.
     */
    BpcIndexState getIndexState(String index);

    /**
     * Accepts an alias as well as an index name.
     */
    boolean existsIndex(String indexOrAlias) throws OpenSearchRelatedException;

    /**
     * Creates the index with the given settings and mappings (either may be null) and returns its name.
     */
    String createIndex(String index, Map<String, Object> settings, Map<String, Object> mappings)
            throws OpenSearchRelatedException;

    Map<String, Object> getDefaultIndexCreationSettings();

    ManagedIndicesHandler getManagedIndicesHandler();

    /**
     * A value kept in the index's metadata, or null when the index or the key is missing.
     */
    Object getMetaDataValue(String index, String key);

    /**
     * Set and remove work on the same per-index metadata that getMetaDataValue and getModelVersion
     * read.
     */
    void setMetaDataValue(String index, String key, Object value) throws OpenSearchRelatedException;

    void removeMetaDataValue(String index, String key) throws OpenSearchRelatedException;

    /**
     * The model version in the metadata of the index, or of the index behind the alias; 0 when there is none.
     */
    int getModelVersion(String indexOrAlias);

    /**
     * False while another caller holds the lock of that name.
     */
    boolean acquireLock(String name);

    void releaseLock(String name);

    /**
     * Several indices can share one alias, hence a set.
     */
    Set<String> getIndexNamesWithAlias(String alias) throws OpenSearchRelatedException;

    /**
     * Makes the recent changes of the indices searchable and durable.
     */
    void flushIndices(String... indices) throws OpenSearchRelatedException;

    /**
     * Waits until the cluster, and the index if one is given, is at least yellow; false when the time ran out.
     */
    boolean waitForOpenSearch(int timeoutSeconds, String index);

    /**
     * The ingest pipeline that documents with synced files are indexed through.
     */
    String getAttachmentsPipelineName(String index);

    /**
     * The mapping of the index, or of the one index behind the alias.
     */
    MappingMetadata getMappingMetaData(String indexOrAlias)
            throws OpenSearchRelatedException, OpenSearchIndexNotFoundException, OpenSearchIndexMappingNotFoundException;

    /**
     * The five document methods mirror the client's calls but report a missing index as
     * OpenSearchIndexNotFoundException, apart from OpenSearchRelatedException.
     */
    IndexResponse index(IndexRequest request, RequestOptions options) throws OpenSearchRelatedException, OpenSearchIndexNotFoundException;

    GetResponse get(GetRequest request, RequestOptions options) throws OpenSearchRelatedException, OpenSearchIndexNotFoundException;

    SearchResponse search(SearchRequest request, RequestOptions options) throws OpenSearchRelatedException, OpenSearchIndexNotFoundException;

    DeleteResponse delete(DeleteRequest request, RequestOptions options) throws OpenSearchRelatedException, OpenSearchIndexNotFoundException;

    BulkResponse bulk(BulkRequest request, RequestOptions options) throws OpenSearchRelatedException, OpenSearchIndexNotFoundException;
}
