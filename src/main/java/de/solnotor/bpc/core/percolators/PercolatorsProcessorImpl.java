/*
 * Collects the ids of documents that a bulk request indexed and later matches each stored document
 * against the percolator queries of the configured percolators. keepDatabaseIDsFromBulkResponse
 * can be called once per bulk response and fills the id set. process then runs one percolate
 * search per id against the percolator index and groups the hits by percolator id. hasData and
 * getMatchedDocumentIdsByPercolatorId read what process found. Neither collection is ever cleared,
 * so the object holds the state of one run.
 */
package de.solnotor.bpc.core.percolators;

import de.solnotor.bpc.api.Percolator;
import de.solnotor.bpc.api.PercolatorsProcessor;
import de.solnotor.bpc.api.service.OpenSearchService;

import java.io.IOException;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.opensearch.action.bulk.BulkItemResponse;
import org.opensearch.action.bulk.BulkResponse;
import org.opensearch.action.search.SearchRequest;
import org.opensearch.client.RequestOptions;
import org.opensearch.index.query.QueryBuilders;
import org.opensearch.search.SearchHit;
import org.opensearch.search.builder.SearchSourceBuilder;

/**
 * Keeps the ids of the documents a replication run indexed and matches each against the
 * percolators of the index (stored in {@link PercolatorsManagerImpl#INDEX}).
 */
public class PercolatorsProcessorImpl implements PercolatorsProcessor {

    private static final Logger LOGGER = LogManager.getLogger(PercolatorsProcessorImpl.class);

    private final OpenSearchService oss;
    private final String index;
    private final Set<Percolator> percolators;
    /**
     * Insertion-ordered and free of duplicates, so an id indexed by several bulk responses is
     * percolated only once, in the order it was first seen.
     */
    private final Set<String> documentIds = new LinkedHashSet<>();
    /**
     * Each percolator id maps to the documents it matched, kept in the order they were processed.
     */
    private final Map<String, Set<String>> matchedDocumentIdsByPercolatorId = new HashMap<>();

    public PercolatorsProcessorImpl(OpenSearchService oss, String index, Set<Percolator> percolators) {
        this.oss = oss;
        this.index = index;
        this.percolators = percolators;
    }

    @Override
    public void keepDatabaseIDsFromBulkResponse(BulkResponse bulkResponse) {
        // Ids are only kept when percolators exist, so without percolators process loops over
        // nothing and hasData stays false.
        if (existSomePercolators()) {
            for (BulkItemResponse item : bulkResponse.getItems()) {
                // Failed items are skipped because there is no stored document to percolate.
                if (!item.isFailed()) {
                    documentIds.add(item.getId());
                }
            }
        }
    }

    @Override
    public void process() {
        // When the set is empty, the ids filter below lists no ids and so matches no percolator.
        Set<String> percolatorIds = percolators.stream().map(Percolator::id).collect(Collectors.toSet());
        for (String documentId : documentIds) {
            // The percolate query points at the stored document by index and id, so the search
            // reads the document from the index instead of sending its content.
            String percolate = "{\"percolate\":{\"field\":\"query\",\"index\":\"" + index + "\",\"id\":\"" + documentId + "\"}}";
            try {
                // Both clauses are filters: a hit must be one of this processor's percolators and
                // its "query" field must match the document.
                for (SearchHit hit : oss.getClient().search(new SearchRequest(PercolatorsManagerImpl.INDEX).source(new SearchSourceBuilder()
                        .query(QueryBuilders.boolQuery().filter(QueryBuilders.idsQuery().addIds(percolatorIds.toArray(String[]::new)))
                                .filter(QueryBuilders.wrapperQuery(percolate)))), RequestOptions.DEFAULT).getHits().getHits()) {
                    // The hit id is the id of the percolator document, so a document that matches
                    // two percolators is added under both ids.
                    matchedDocumentIdsByPercolatorId.computeIfAbsent(hit.getId(), key -> new LinkedHashSet<>()).add(documentId);
                }
            } catch (IOException | RuntimeException ex) {
                // A failing search only loses this document's matches; the loop goes on with the
                // next id.
                LOGGER.warn("Failed to match the document {} of {} against the percolators.", documentId, index, ex);
            }
        }
    }

    @Override
    public boolean existSomePercolators() {
        return !percolators.isEmpty();
    }

    @Override
    public boolean hasData() {
        return !matchedDocumentIdsByPercolatorId.isEmpty();
    }

    /**
     * The ids of the matched documents by the id of the percolator they matched.
     */
    public Map<String, Set<String>> getMatchedDocumentIdsByPercolatorId() {
        // This is the live map, so later process calls change what the caller holds.
        return matchedDocumentIdsByPercolatorId;
    }
}
