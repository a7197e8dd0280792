/*
 * Copies configuration documents into the version 32 index. For each monitor instance, it folds
 * the proxy id, base URL, reference endpoint and table prefix settings into one
 * httpProxy_referenceEndpoint setting. Each hit is handled on its own by migrateSearchHit: the
 * proxy id hit is replaced by the merged setting, the other three are dropped, and everything else
 * is copied unchanged. To build the merged value, the three companion settings are looked up again
 * in the old index by their derived ids, so the result does not depend on the order in which hits
 * arrive.
 */
package de.solnotor.bpc.core.opensearch.migration;

import de.solnotor.bpc.api.service.OpenSearchService;
import de.solnotor.bpc.util.StringUtil;

import java.io.IOException;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import javax.validation.constraints.NotNull;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.opensearch.OpenSearchException;
import org.opensearch.action.index.IndexRequest;
import org.opensearch.action.search.SearchRequest;
import org.opensearch.action.search.SearchResponse;
import org.opensearch.client.RequestOptions;
import org.opensearch.client.RestHighLevelClient;
import org.opensearch.common.xcontent.XContentType;
import org.opensearch.index.query.QueryBuilders;
import org.opensearch.search.SearchHit;
import org.opensearch.search.builder.SearchSourceBuilder;

public class BpcConfigurationIndexMigrationFromModelVersion31To32 extends AllSearchHitsMigration {
  private static final Logger LOGGER = LogManager.getLogger(BpcConfigurationIndexMigrationFromModelVersion31To32.class);

  private static final String MODULE_ID = "monitor";
  private static final String SETTING_NAME_INUBIT_REFERENCE_ENDPOINT = "inubit_referenceEndpoint";
  private static final String SETTING_NAME_HTTP_PROXY_REFERENCE_ENDPOINT = "httpProxy_referenceEndpoint";
  private static final String SETTING_NAME_INUBIT_PROXY_ID = "inubit_proxyId";
  private static final String SETTING_NAME_INUBIT_BASE_URL = "inubit_baseUrl";
  private static final String SETTING_NAME_INUBIT_DB_TABLE_PREFIX = "inubit_dbTablePrefix";

  public BpcConfigurationIndexMigrationFromModelVersion31To32(OpenSearchService oss) {
    super(oss, 32);
  }

  @Override
  List<IndexRequest> migrateSearchHit(RestHighLevelClient osClient, IndexToMigrate oldIndex, IndexToMigrate newIndex,
      SearchHit hit) {
    Map<String, Object> sourceValues = hit.getSourceAsMap();
    // A document whose stored id differs from its hit id is not migrated and is only logged.
    if (!hit.getId().equals(sourceValues.get("id"))) {
      LOGGER.warn("Skipping document with ID mismatch: {} != {}", hit.getId(), sourceValues.get("id"));
      return null;
    }

    String moduleId = (String) sourceValues.get("moduleId");
    if (MODULE_ID.equals(moduleId)) {
      String settingName = (String) sourceValues.get("name");
      String instanceId = (String) sourceValues.get("instanceId");
      String instanceType = (String) sourceValues.get("instanceType");
      Object value = sourceValues.get("value");

      // A proxy id value that is not a String falls through and is copied unchanged. An empty one
      // is dropped, and no merged setting is created.
      if (SETTING_NAME_INUBIT_PROXY_ID.equals(settingName) && value instanceof String proxyIdStr) {
        if (!StringUtil.isNullOrEmpty(proxyIdStr)) {
          return createMergedEndpointReferenceSetting(osClient, oldIndex, newIndex, moduleId, instanceId, instanceType, proxyIdStr);
        } else {
          return Collections.emptyList();
        }
      } else if (SETTING_NAME_INUBIT_DB_TABLE_PREFIX.equals(settingName) || SETTING_NAME_INUBIT_REFERENCE_ENDPOINT.equals(settingName)
          || SETTING_NAME_INUBIT_BASE_URL.equals(settingName)) {
        return Collections.emptyList();
      }
    }

    return Collections.singletonList(
        new IndexRequest(newIndex.getName()).id(hit.getId()).source(sourceValues, XContentType.JSON)
    );
  }

  private List<IndexRequest> createMergedEndpointReferenceSetting(RestHighLevelClient osClient, IndexToMigrate oldIndex, IndexToMigrate newIndex, String moduleId, String instanceId, String instanceType, @NotNull String proxyId) {
    String baseUrl = queryMonitorSettingValueFromIndex(osClient, oldIndex.getName(), instanceId, SETTING_NAME_INUBIT_BASE_URL);
    String endpoint = queryMonitorSettingValueFromIndex(osClient, oldIndex.getName(), instanceId, SETTING_NAME_INUBIT_REFERENCE_ENDPOINT);
    String dbTablePrefix = queryMonitorSettingValueFromIndex(osClient, oldIndex.getName(), instanceId, SETTING_NAME_INUBIT_DB_TABLE_PREFIX);

    String fullEndpoint = StringUtil.glue(baseUrl, endpoint, '/');

    String fullSpecifier;
    if (StringUtil.isNullOrEmpty(fullEndpoint)) {
      fullSpecifier = proxyId + "/";
    } else {
      fullSpecifier = StringUtil.glue(proxyId, fullEndpoint, '/');
    }

    String proxyReferenceEndpointValue = StringUtil.glue("bpc://backendconnection", fullSpecifier, '/');
    if (!StringUtil.isNullOrEmpty(dbTablePrefix)) {
      proxyReferenceEndpointValue += "?prefix=" + dbTablePrefix;
    }

    // The id is derived from module, instance and the new name, the same way the lookups derive
    // ids for the old names.
    String newSettingId = createV1SettingId(moduleId, instanceId, SETTING_NAME_HTTP_PROXY_REFERENCE_ENDPOINT);
    Map<String, Object> newSettingMap = createV1SettingMap(newSettingId, moduleId, instanceId, instanceType, SETTING_NAME_HTTP_PROXY_REFERENCE_ENDPOINT, "text", proxyReferenceEndpointValue);

    return Collections.singletonList(
        new IndexRequest(newIndex.getName()).id(newSettingId).source(newSettingMap, XContentType.JSON)
    );
  }

  /**
   * Searches the given index with a term query on the id field and returns the first hit's value
   * cast to String, or null when nothing matches.
   */
  private String queryMonitorSettingValueFromIndex(RestHighLevelClient osClient, String indexName, String instanceId, String settingName) {
    try {
      String settingId = createV1SettingId(MODULE_ID, instanceId, settingName);
      SearchRequest request = new SearchRequest().indices(indexName).source(new SearchSourceBuilder()
          .query(QueryBuilders.termQuery("id", settingId)));
      SearchResponse response = osClient.search(request, RequestOptions.DEFAULT);
      SearchHit[] hits = response.getHits().getHits();

      return (hits == null || hits.length == 0) ? null : (String) hits[0].getSourceAsMap().get("value");
    } catch (IOException ex) {
      // A failed search fails the migration step instead of dropping the setting's part.
      throw new OpenSearchException(ex);
    }
  }
}
