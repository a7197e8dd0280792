/*
 * Persists file store item records as JSON documents in the "bpc-file-storage" OpenSearch index
 * through the injected OpenSearchService. It can save them singly or in bulk, load them by id,
 * search them page by page, delete them, and check which file keys already have a record. Each
 * operation first runs createIndexIfMissing, which hands the managed-index creation to the index
 * state while holding a class-wide lock; the only exception is a bulk save of an empty list.
 * Loaded and searched records are rebuilt from the document id and source map by
 * FileStoreItemFactory.
 */
package de.solnotor.bpc.core.filestorage;

import de.solnotor.bpc.api.auth.UserSession;
import de.solnotor.bpc.api.exception.OpenSearchIndexMappingNotFoundException;
import de.solnotor.bpc.api.exception.OpenSearchIndexNotFoundException;
import de.solnotor.bpc.api.exception.OpenSearchRelatedException;
import de.solnotor.bpc.api.filestorage.FileStoreItem;
import de.solnotor.bpc.api.filestorage.FileStoreItems;
import de.solnotor.bpc.api.filestorage.exception.FileStorageIndexPreparationException;
import de.solnotor.bpc.api.filestorage.exception.FileStoreBadSortQueryException;
import de.solnotor.bpc.api.filestorage.exception.FileStoreItemNotFoundException;
import de.solnotor.bpc.api.opensearch.BpcIndexState;
import de.solnotor.bpc.api.opensearch.querybuilder.BpcIndexMapping;
import de.solnotor.bpc.api.opensearch.querybuilder.BpcQueryBuilder;
import de.solnotor.bpc.api.opensearch.querybuilder.BpcSortBuilder;
import de.solnotor.bpc.api.service.OpenSearchService;
import de.solnotor.bpc.api.storage.exception.StoreItemJsonException;
import de.solnotor.bpc.core.utils.StoragePersistenceQueryUtil;
import de.solnotor.bpc.util.StringUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.opensearch.action.bulk.BulkRequest;
import org.opensearch.action.delete.DeleteRequest;
import org.opensearch.action.delete.DeleteResponse;
import org.opensearch.action.get.GetRequest;
import org.opensearch.action.get.GetResponse;
import org.opensearch.action.index.IndexRequest;
import org.opensearch.action.search.SearchRequest;
import org.opensearch.action.search.SearchResponse;
import org.opensearch.action.support.WriteRequest;
import org.opensearch.client.RequestOptions;
import org.opensearch.common.xcontent.XContentType;
import org.opensearch.core.rest.RestStatus;
import org.opensearch.index.query.QueryBuilder;
import org.opensearch.index.query.QueryBuilders;
import org.opensearch.search.SearchHit;
import org.opensearch.search.builder.SearchSourceBuilder;
import org.opensearch.search.sort.SortBuilder;

class FileStoragePersistenceHandler {

    private static final Logger LOGGER = LogManager.getLogger(FileStoragePersistenceHandler.class);

    /**
     * Static, so preparation is serialised across all handler instances, not just within one.
     */
    private static final Object PREPARE_BPC_FILE_STORAGE_INDEX_LOCK = new Object();

    /**
     * All documents live in this single index; the connection, bucket and file key are fields
     * inside each document.
     */
    private static final String INDEX_NAME = "bpc-file-storage";

    private final OpenSearchService oss;

    FileStoragePersistenceHandler(OpenSearchService oss) {
        this.oss = oss;
    }


    /**
     * Prepares the bpc-file-storage index so that is created with the managed index configuration.
     *
     * @throws FileStorageIndexPreparationException
     */
    private void createIndexIfMissing() throws FileStorageIndexPreparationException {
        LOGGER.info("createIndexIfMissing indexName=" + INDEX_NAME);
        // Holding the lock keeps concurrent first calls from both trying to create the same
        // managed index.
        synchronized (PREPARE_BPC_FILE_STORAGE_INDEX_LOCK) {
            try {
                // The creation callback is handed to the index state rather than called directly
                // here.
                BpcIndexState indexState = this.oss.getIndexState(INDEX_NAME);
                indexState.prepareUsing((oss) -> oss.getManagedIndicesHandler().createManagedIndex(INDEX_NAME));
            } catch (Exception ex) {
                // Any failure, including runtime exceptions, is rethrown as one preparation
                // exception that names the index.
                throw new FileStorageIndexPreparationException(INDEX_NAME, ex);
            }
        }
    }

    void saveFileStoreItem(FileStoreItem fileStoreItem) throws StoreItemJsonException, OpenSearchRelatedException, OpenSearchIndexNotFoundException, FileStorageIndexPreparationException {

        LOGGER.info("saveFileStoreItem fileStoreItem=...");

        this.createIndexIfMissing();

        String itemId = fileStoreItem.getId();
        String content = fileStoreItem.asJsonString();

        // The item id becomes the document id, so saving an item whose id already exists replaces
        // that document. IMMEDIATE refresh makes it searchable as soon as this returns, unlike the
        // bulk save below.
        IndexRequest indexRequest = new IndexRequest()
            .index(INDEX_NAME)
            .id(itemId)
            .source(content, XContentType.JSON)
            .setRefreshPolicy(WriteRequest.RefreshPolicy.IMMEDIATE);

        this.oss.index(indexRequest, RequestOptions.DEFAULT);
    }

    FileStoreItem loadFileStoreItem(String itemId) throws OpenSearchRelatedException, FileStoreItemNotFoundException, OpenSearchIndexNotFoundException, FileStorageIndexPreparationException {

        LOGGER.info("loadFileStoreItem itemId={}", itemId);

        this.createIndexIfMissing();

        GetRequest getRequest = new GetRequest()
                .index(INDEX_NAME)
                .id(itemId);
        GetResponse response = this.oss.get(getRequest, RequestOptions.DEFAULT);
        // A missing document is reported with an exception, so this method never returns null.
        if (!response.isExists()) {
            throw new FileStoreItemNotFoundException(itemId);
        }
        return FileStoreItemFactory.create(response.getId(), response.getSourceAsMap());
    }

    FileStoreItems loadFileStoreItems(Integer start, Integer limit, String fileStorageConnectionId, String bucket, String fileKey, String sort, UserSession userSession) throws OpenSearchRelatedException, OpenSearchIndexNotFoundException, OpenSearchIndexMappingNotFoundException, FileStorageIndexPreparationException, FileStoreBadSortQueryException {

        LOGGER.info("loadFileStoreItems fileStorageConnectionId={}, bucket={}, start={}, limit={}, userSession=...", fileStorageConnectionId, bucket, start, limit);

        this.createIndexIfMissing(); // create index if not exist so that we can get the mapping meta data without exception that index not exist

        // The field mapping is passed to both sort builders below.
        BpcIndexMapping indexMapping = new BpcIndexMapping(this.oss.getMappingMetaData(INDEX_NAME));
        // from/size paging, so start 20 with limit 10 returns hits 21 to 30. Tracking total hits
        // up to Integer.MAX_VALUE gives an exact total even past the default tracking cap.
        SearchSourceBuilder ssb = new SearchSourceBuilder()
            .from(start)
            .size(limit)
            .version(true)
            .trackTotalHitsUpTo(Integer.MAX_VALUE);

        // Null or empty arguments add no filter, so if all of them are empty and the session is
        // null, only the percolator skip limits the results.
        List<QueryBuilder> filterQueries = new ArrayList<>();

        // query for fileStorageConnectionId
        if (!StringUtil.isNullOrEmpty(fileStorageConnectionId)) {
            filterQueries.add(
                QueryBuilders.termQuery("objectStoreReference.backendConnectionId", fileStorageConnectionId)
            );
        }

        // query for bucket
        if (!StringUtil.isNullOrEmpty(bucket)) {
            filterQueries.add(
                    QueryBuilders.termQuery("objectStoreReference.bucket", bucket)
            );
        }

        // query for fileKey
        if (!StringUtil.isNullOrEmpty(fileKey)) {
            filterQueries.add(
                    QueryBuilders.termQuery("objectStoreReference.fileKey", fileKey)
            );
        }

        // A non-null session adds the filter built by StoragePersistenceQueryUtil; a null session
        // adds no restriction.
        if (userSession != null) {
            filterQueries.add(
                    StoragePersistenceQueryUtil.getQueryBuilderForSession(userSession)
            );
        }

        // All collected filters, plus one that skips percolator documents, are combined as
        // non-scoring bool filters.
        QueryBuilder osQuery = new BpcQueryBuilder()
                .addSkipPercolatorDocumentsQuery()
                .addQueryBuilders(filterQueries)
                .buildAsBoolFilterQuery();
        ssb.query(osQuery);

        // sorts for file stores
        List<SortBuilder> groupSortBuilders = BpcSortBuilder.init(indexMapping)
                .addSort("objectStoreReference.backendConnectionId", "ASC")
                .addSort("objectStoreReference.bucket", "ASC")
                .build();
        // Sorts apply in the order they are added, so results are grouped by connection and then
        // bucket, and a caller-supplied sort only orders items within each group.
        for (SortBuilder sortBuilder : groupSortBuilders) {
            ssb.sort(sortBuilder);
        }

        // apply sorts
        if (!StringUtil.isNullOrEmpty(sort)) {
            // The sort string is parsed as a JSON array; a parse failure becomes
            // FileStoreBadSortQueryException instead of an IOException.
            List<SortBuilder> sortBuilders = null;
            try {
                sortBuilders = BpcSortBuilder.init(indexMapping)
                        .addSortFromJsonArray(sort)
                        .build();
            } catch (IOException e) {
                throw new FileStoreBadSortQueryException(e);
            }
            for (SortBuilder sortBuilder : sortBuilders) {
                ssb.sort(sortBuilder);
            }
        }

        SearchRequest searchRequest = new SearchRequest().indices(INDEX_NAME).source(ssb);
        SearchResponse searchResponse = this.oss.search(searchRequest, RequestOptions.DEFAULT);


        // The total counts all matches, not just this page: 57 matches with limit 10 gives a total
        // of 57 and ten items.
        FileStoreItems storeItems = new FileStoreItems(start, limit, searchResponse.getHits().getTotalHits().value());
        for (SearchHit hit : searchResponse.getHits().getHits()) {

            FileStoreItem fileItem = FileStoreItemFactory.create(hit.getId(), hit.getSourceAsMap());

            storeItems.add(fileItem);
        }
        return storeItems;
    }

    void deleteFileStoreItem(String itemId) throws OpenSearchRelatedException, OpenSearchIndexNotFoundException, FileStoreItemNotFoundException, FileStorageIndexPreparationException {

        LOGGER.info("deleteFileStoreItem itemId={}", itemId);

        this.createIndexIfMissing();

        DeleteRequest deleteRequest = new DeleteRequest()
                .index(INDEX_NAME)
                .id(itemId);

        DeleteResponse deleteResponse = this.oss.delete(deleteRequest, RequestOptions.DEFAULT);
        // A delete of an unknown id is reported through the NOT_FOUND status and turned into an
        // exception, matching loadFileStoreItem.
        if (deleteResponse.status() == RestStatus.NOT_FOUND) {
            throw new FileStoreItemNotFoundException(itemId);
        }
    }

    /**
     * Returns those of the given file keys that already have a record for this connection and
     * bucket.
     */
    List<String> findExistingFileKeys(String backendConnectionId, String bucket, List<String> fileKeys) throws OpenSearchRelatedException, FileStorageIndexPreparationException, OpenSearchIndexNotFoundException {
        LOGGER.info("findExistingFileKeys backendConnectionId={}, bucket={}, fileKeysCount={}", backendConnectionId, bucket, fileKeys.size());

        this.createIndexIfMissing();

        // The page size equals the number of keys, which returns every match when each key has at
        // most one document. Only the fileKey field is fetched to keep hits small.
        SearchSourceBuilder ssb = new SearchSourceBuilder()
                .size(fileKeys.size())
                .fetchSource(new String[]{"objectStoreReference.fileKey"}, null);

        QueryBuilder query = QueryBuilders.boolQuery()
                .filter(QueryBuilders.termQuery("objectStoreReference.backendConnectionId", backendConnectionId))
                .filter(QueryBuilders.termQuery("objectStoreReference.bucket", bucket))
                .filter(QueryBuilders.termsQuery("objectStoreReference.fileKey", fileKeys));
        ssb.query(query);

        SearchRequest searchRequest = new SearchRequest().indices(INDEX_NAME).source(ssb);
        SearchResponse searchResponse = this.oss.search(searchRequest, RequestOptions.DEFAULT);

        List<String> existingKeys = new ArrayList<>();
        for (SearchHit hit : searchResponse.getHits().getHits()) {
            Map<String, Object> source = hit.getSourceAsMap();
            // Hits without an objectStoreReference map are skipped instead of failing the cast on
            // the next line.
            Map<String, Object> ref = (Map<String, Object>) source.get("objectStoreReference");
            if (ref != null) {
                existingKeys.add((String) ref.get("fileKey"));
            }
        }
        return existingKeys;
    }

    void saveFileStoreItems(List<FileStoreItem> fileStoreItems) throws StoreItemJsonException, OpenSearchRelatedException, OpenSearchIndexNotFoundException, FileStorageIndexPreparationException {
        LOGGER.info("saveFileStoreItems count={}", fileStoreItems.size());
        // An empty list returns before index preparation, so no request at all is sent.
        if (fileStoreItems.isEmpty()) {
            return;
        }
        this.createIndexIfMissing();

        BulkRequest bulkRequest = new BulkRequest();
        for (FileStoreItem item : fileStoreItems) {
            String itemId = item.getId();
            String content = item.asJsonString();

            // No refresh policy is set here, unlike the single save, so the new documents become
            // searchable only after the index's next refresh.
            IndexRequest indexRequest = new IndexRequest()
                    .index(INDEX_NAME)
                    .id(itemId)
                    .source(content, XContentType.JSON);

            bulkRequest.add(indexRequest);
        }

        // All items go in one bulk request, so a large list produces a single large call.
        this.oss.bulk(bulkRequest, RequestOptions.DEFAULT);
    }
}
