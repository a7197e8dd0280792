/*
 * Runs maintenance on one OpenSearch index for one replication job. It deletes documents whose
 * last-update field is older than a given instant, and it force merges the index to reclaim space
 * held by deleted documents. The index name and the column-name converter are taken from the
 * ReplicationTarget once, at construction. Each call fetches the client from OpenSearchService.
 * IOException and OpenSearchException are both wrapped in OpenSearchRelatedException, so callers
 * handle one checked type.
 */
package de.solnotor.bpc.core.replicator;

import de.solnotor.bpc.api.exception.OpenSearchRelatedException;
import de.solnotor.bpc.api.service.OpenSearchService;

import java.io.IOException;
import java.sql.Timestamp;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.opensearch.OpenSearchException;
import org.opensearch.action.admin.indices.forcemerge.ForceMergeRequest;
import org.opensearch.action.admin.indices.forcemerge.ForceMergeResponse;
import org.opensearch.client.RequestOptions;
import org.opensearch.client.RestHighLevelClient;
import org.opensearch.index.query.QueryBuilders;
import org.opensearch.index.reindex.BulkByScrollResponse;
import org.opensearch.index.reindex.DeleteByQueryRequest;

public class OpenSearchHandler {

    private static final Logger LOGGER = LogManager.getLogger(OpenSearchHandler.class);


    private final OpenSearchService oss;

    private final String osIndex;
    /**
     * Turns database column names into the field names used in the index, so queries built from
     * column names hit the right fields.
     */
    private final DbColumnNamesToOpenSearchFieldNamesConverter dbColumnNamesToOpenSearchFieldNamesConverter;
    private final String replicationJobId;


    public OpenSearchHandler(final OpenSearchService oss, final ReplicationTarget replicationTarget, final String replicationJobId) {
        this.oss = oss;
        this.osIndex = replicationTarget.getIndex();
        this.dbColumnNamesToOpenSearchFieldNamesConverter = replicationTarget.getDbColumnNamesToOpenSearchFieldNamesConverter();
        this.replicationJobId = replicationJobId;
    }

    public long deleteDocumentsOlderThan(final String dbLastUpdateColumnName, final Timestamp startTimestamp) throws OpenSearchRelatedException {
        LOGGER.debug("{}: deleteDocumentsOlderThan dbLastUpdateColumnName={}, startTimestamp={}", replicationJobId, dbLastUpdateColumnName, startTimestamp);

        try {
            RestHighLevelClient osClient = oss.getClient();

            // The database column name is turned into the index's field name before the range
            // query is built.
            final String lastUpdateFieldInOpenSearch = dbColumnNamesToOpenSearchFieldNamesConverter.convert(dbLastUpdateColumnName);
            // A strict less-than on epoch millis: a document whose field equals
            // startTimestamp.getTime() is kept. setRefresh(true) refreshes the index afterwards,
            // so later searches no longer see the deleted documents.
            DeleteByQueryRequest deleteByQueryRequest = new DeleteByQueryRequest(osIndex).setQuery(QueryBuilders.rangeQuery(lastUpdateFieldInOpenSearch)
                    .lt(startTimestamp.getTime())).setRefresh(true);
            BulkByScrollResponse deleteByQueryResponse = osClient.deleteByQuery(deleteByQueryRequest, RequestOptions.DEFAULT);

            LOGGER.info("{}: Deleted {} documents older than {} from '{}'", replicationJobId, deleteByQueryResponse.getDeleted(), startTimestamp, osIndex);
            // Returns the number of deleted documents, which is 0 when nothing matched.
            return deleteByQueryResponse.getDeleted();
        } catch (IOException ex) {
            throw new OpenSearchRelatedException(ex);
        } catch (OpenSearchException ex) {
            throw new OpenSearchRelatedException(ex);
        }
    }

    public void executeForceMerge() throws OpenSearchRelatedException {
        LOGGER.debug("{}: executeForceMerge", replicationJobId);

        try {
            RestHighLevelClient osClient = oss.getClient();

            ForceMergeRequest forceMergeRequest = new ForceMergeRequest(osIndex);
            // onlyExpungeDeletes limits the merge to removing deleted documents instead of merging
            // segments down to a target count, and flush(true) flushes after merging.
            forceMergeRequest.onlyExpungeDeletes(true);
            forceMergeRequest.flush(true);
            ForceMergeResponse forceMergeResponse = osClient.indices().forcemerge(forceMergeRequest, RequestOptions.DEFAULT);

            // The response status is only logged and is not checked further.
            LOGGER.info("{}: Force merge on index '{}' executed with status: {}", replicationJobId, osIndex, forceMergeResponse.getStatus());
        } catch (IOException ex) {
            throw new OpenSearchRelatedException(ex);
        } catch (OpenSearchException ex) {
            throw new OpenSearchRelatedException(ex);
        }
    }

}
