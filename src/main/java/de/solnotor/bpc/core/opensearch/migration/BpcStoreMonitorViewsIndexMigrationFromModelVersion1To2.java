/*
 * Migration step for store monitor views documents: it renames two keys inside each document's
 * nested 'value' object and writes the result into the new index under the same id.
 */
package de.solnotor.bpc.core.opensearch.migration;

import de.solnotor.bpc.api.service.OpenSearchService;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.opensearch.action.index.IndexRequest;
import org.opensearch.client.RestHighLevelClient;
import org.opensearch.common.xcontent.XContentType;
import org.opensearch.search.SearchHit;

public class BpcStoreMonitorViewsIndexMigrationFromModelVersion1To2 extends AllSearchHitsMigration {

    public BpcStoreMonitorViewsIndexMigrationFromModelVersion1To2(OpenSearchService oss) {
        super(oss, 2);
    }

    @Override
    public List<IndexRequest> migrateSearchHit(RestHighLevelClient osClient, IndexToMigrate oldIndex, IndexToMigrate newIndex, SearchHit hit) {
        Map<String, Object> sourceValues = hit.getSourceAsMap();
        // Only a 'value' that is a map gets changed; a document without one is copied as it is.
        if (sourceValues.containsKey("value")) {
            Object valueObj = sourceValues.get("value");
            if (valueObj instanceof Map<?, ?>) {
                @SuppressWarnings("unchecked")
                Map<String, Object> valueMap = (Map<String, Object>) valueObj;
                if (valueMap.containsKey("views")) {
                    // remove returns the old value, so the entry moves to the new key even when
                    // that value is null, and an existing 'grids' is overwritten. Example:
                    // {views:[a], activeView:'a'} becomes {grids:[a], activeGrid:'a'}.
                    valueMap.put("grids", valueMap.remove("views"));
                }
                if (valueMap.containsKey("activeView")) {
                    valueMap.put("activeGrid", valueMap.remove("activeView"));
                }
            }
        }

        // valueMap is the same object held inside sourceValues, so the renames are part of the
        // source written here.
        return Collections.singletonList(
                new IndexRequest(newIndex.getName())
                        .id(hit.getId())
                        .source(sourceValues, XContentType.JSON)
        );
    }

}
