/*
 * Finds the percolators that watch a given index and publishes the matches a processor collected
 * as EventAdmin events. getAllValidPercolatorsFromIndex reads only the ids of the stored
 * percolator documents. informClientsAboutReplicatedData takes each percolator's matched document
 * ids and posts them asynchronously, one event per percolator. EventAdmin is looked up through a
 * tracker built from the bundle context when an event is posted.
 */
package de.solnotor.bpc.core.percolators;

import de.solnotor.bpc.api.BpcService;
import de.solnotor.bpc.api.BpcServicesTracker;
import de.solnotor.bpc.api.Percolator;
import de.solnotor.bpc.api.PercolatorsManager;
import de.solnotor.bpc.api.PercolatorsProcessor;
import de.solnotor.bpc.api.exception.OpenSearchRelatedException;
import de.solnotor.bpc.api.exception.ServiceNotFoundException;
import de.solnotor.bpc.api.service.OpenSearchService;

import java.io.IOException;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.opensearch.action.search.SearchRequest;
import org.opensearch.client.RequestOptions;
import org.opensearch.index.query.QueryBuilders;
import org.opensearch.search.SearchHit;
import org.opensearch.search.builder.SearchSourceBuilder;
import org.osgi.framework.BundleContext;
import org.osgi.service.event.Event;
import org.osgi.service.event.EventAdmin;

/**
 * The percolators are documents of the index {@code bpc-percolators}: the replicated index they
 * watch in {@code index}, their query in the percolator field {@code query}. Their matches are
 * posted on EventAdmin under {@link #TOPIC_MATCHED}, one event a percolator.
 */
public class PercolatorsManagerImpl implements PercolatorsManager, BpcService {

    private static final Logger LOGGER = LogManager.getLogger(PercolatorsManagerImpl.class);

    public static final String INDEX = "bpc-percolators";
    public static final String TOPIC_MATCHED = "de/solnotor/bpc/percolators/MATCHED";

    private final BundleContext bundleContext;
    private final BpcServicesTracker<EventAdmin> eventAdminTracker;

    public PercolatorsManagerImpl(BundleContext bundleContext) {
        this.bundleContext = bundleContext;
        this.eventAdminTracker = new BpcServicesTracker<>(bundleContext, EventAdmin.class);
    }

    @Override
    public BundleContext getBundleContext() {
        return bundleContext;
    }

    @Override
    public void shutdownService() {
        BpcServicesTracker.stopAll(this);
    }

    @Override
    public Set<Percolator> getAllValidPercolatorsFromIndex(OpenSearchService oss, String index) {
        // Stays empty when the percolator index is missing, the search fails or nothing matches.
        Set<Percolator> percolators = new HashSet<>();
        try {
            // Without this check a search on a missing index would fail and only be logged.
            if (oss.existsIndex(INDEX)) {
                // The term query needs an exact match on the index field. Only the first 1000 hits
                // are read, and the source is not fetched because only the document id is used.
                for (SearchHit hit : oss.getClient().search(new SearchRequest(INDEX).source(new SearchSourceBuilder()
                        .query(QueryBuilders.termQuery("index", index)).size(1000).fetchSource(false)), RequestOptions.DEFAULT).getHits().getHits()) {
                    percolators.add(new Percolator(hit.getId()));
                }
            }
        } catch (OpenSearchRelatedException | IOException ex) {
            // Logged rather than thrown, so callers get an empty set instead of an exception.
            LOGGER.warn("Failed to read the percolators of {}.", index, ex);
        }
        return percolators;
    }

    @Override
    public void informClientsAboutReplicatedData(OpenSearchService oss, String index, PercolatorsProcessor percolatorsProcessor) throws OpenSearchRelatedException {
        try {
            // A missing EventAdmin raises ServiceNotFoundException, which is rethrown wrapped
            // below.
            EventAdmin eventAdmin = eventAdminTracker.getService();
            // The cast requires a PercolatorsProcessorImpl; any other implementation fails with
            // ClassCastException.
            for (Map.Entry<String, Set<String>> match : ((PercolatorsProcessorImpl) percolatorsProcessor).getMatchedDocumentIdsByPercolatorId().entrySet()) {
                // Example: percolator p1 matching d1 and d2 in index orders posts one event with
                // index orders, percolatorId p1 and documentIds [d1, d2]. List.copyOf takes a
                // snapshot, so later changes to the processor's set do not reach the event.
                eventAdmin.postEvent(new Event(TOPIC_MATCHED, Map.of("index", index, "percolatorId", match.getKey(), "documentIds", List.copyOf(match.getValue()))));
            }
        } catch (ServiceNotFoundException ex) {
            throw new OpenSearchRelatedException(ex);
        }
    }
}
