/*
 * Copies every configuration document into the version 35 index and turns numeric form metadata
 * ids into strings on the way. For monitor detail view settings, the stored value is searched
 * recursively through nested maps and lists for formConfig entries. For the forms module's
 * embeddedForm setting, the value itself is treated as the form config. Changes are made in place
 * on the hit's source map, which is then indexed under the same id.
 */
package de.solnotor.bpc.core.opensearch.migration;

import de.solnotor.bpc.api.service.OpenSearchService;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.opensearch.action.index.IndexRequest;
import org.opensearch.client.RestHighLevelClient;
import org.opensearch.common.xcontent.XContentType;
import org.opensearch.search.SearchHit;

public class BpcConfigurationIndexMigrationFromModelVersion34To35 extends AllSearchHitsMigration {
  private static final Logger LOGGER = LogManager.getLogger(BpcConfigurationIndexMigrationFromModelVersion34To35.class);

  private static final String MONITOR_MODULE_ID = "monitor";
  private static final String FORMS_MODULE_ID = "forms";

  private static final String SETTING_NAME_DETAIL_VIEW_POPUP_CONFIG = "detailView_popupConfig";
  private static final String SETTING_NAME_DETAIL_VIEW_INLINE_CONFIG = "detailView_inlineConfig";
  private static final String SETTING_NAME_DETAIL_VIEW_EAST_CONFIG = "detailView_eastConfig";
  private static final String SETTING_NAME_EMBEDDED_FORM = "embeddedForm";

  private static final Set<String> DETAIL_VIEW_SETTINGS = Set.of(
      SETTING_NAME_DETAIL_VIEW_POPUP_CONFIG,
      SETTING_NAME_DETAIL_VIEW_INLINE_CONFIG,
      SETTING_NAME_DETAIL_VIEW_EAST_CONFIG
  );

  public BpcConfigurationIndexMigrationFromModelVersion34To35(OpenSearchService oss) {
    super(oss, 35);
  }

  @Override
  List<IndexRequest> migrateSearchHit(RestHighLevelClient osClient, IndexToMigrate oldIndex, IndexToMigrate newIndex, SearchHit hit) {
    Map<String, Object> sourceValues = hit.getSourceAsMap();
    if (!hit.getId().equals(sourceValues.get("id"))) {
      LOGGER.warn("Skipping document with ID mismatch: {} != {}", hit.getId(), sourceValues.get("id"));
      return null;
    }

    String settingName = (String) sourceValues.get("name");
    String moduleId = (String) sourceValues.get("moduleId");

    if (MONITOR_MODULE_ID.equals(moduleId)) {
      if (DETAIL_VIEW_SETTINGS.contains(settingName)) {
        migrateDetailViewSetting(sourceValues);
      }
    } else if (FORMS_MODULE_ID.equals(moduleId)) {
      if (SETTING_NAME_EMBEDDED_FORM.equals(settingName)) {
        migrateEmbeddedFormSetting(sourceValues);
      }
    }

    return Collections.singletonList(
        new IndexRequest(newIndex.getName()).id(hit.getId()).source(sourceValues, XContentType.JSON)
    );
  }

  /**
   * A value that is not a map, such as a string or a top-level list, is left as it is.
   */
  void migrateDetailViewSetting(Map<String, Object> sourceValues) {
    Object value = sourceValues.get("value");
    if (value == null) return;

    if (value instanceof Map<?, ?> map) {
      migrateDetailViewConfig(map);
    }
  }

  void migrateEmbeddedFormSetting(Map<String, Object> sourceValues) {
    Object value = sourceValues.get("value");
    if (value == null) return;

    if (value instanceof Map<?, ?> map) {
      @SuppressWarnings("unchecked")
      Map<String, Object> castedMap = (Map<String, Object>) map;
      migrateFormConfig(castedMap);
    }
  }

  /**
   * Walks maps and lists depth first, and any other value ends the recursion. Once a formConfig
   * map is found, it goes to migrateFormConfig and is not searched further, so a formConfig nested
   * inside another formConfig is not converted. Example:
   * {"tabs":[{"formConfig":{"metaData":{"id":42}}}]} passes through the list and then the map, and
   * its id becomes "42".
   */
  private void migrateDetailViewConfig(Object obj) {
    if (obj instanceof Map<?, ?> map) {
      @SuppressWarnings("unchecked")
      Map<String, Object> castedMap = (Map<String, Object>) map;

      for (Map.Entry<String, Object> entry : castedMap.entrySet()) {
        String key = entry.getKey();
        Object val = entry.getValue();

        if ("formConfig".equals(key) && val instanceof Map<?, ?> formConfigMap) {
          migrateFormConfig((Map<String, Object>) formConfigMap);
        } else {
          migrateDetailViewConfig(val);
        }
      }
    } else if (obj instanceof List<?> list) {
      for (Object item : list) {
        migrateDetailViewConfig(item);
      }
    }
  }

  private void migrateFormConfig(Map<String, Object> formConfigMap) {
    if (formConfigMap == null) return;

    Object metaDataObj = formConfigMap.get("metaData");
    if (metaDataObj instanceof Map<?, ?> metaDataMap) {
      @SuppressWarnings("unchecked")
      Map<String, Object> castedMetaDataMap = (Map<String, Object>) metaDataMap;
      migrateMetaDataId(castedMetaDataMap);
    }
  }

  /**
   * Only Number ids change, through String.valueOf: an Integer 42 becomes "42" and a Double 4.0
   * becomes "4.0". String, null and absent ids stay untouched. Replacing the value of an existing
   * key is not a structural change, so it does not disturb the iterations higher up.
   */
  private void migrateMetaDataId(Map<String, Object> metaDataMap) {
    if (metaDataMap.containsKey("id")) {
      Object idVal = metaDataMap.get("id");
      if (idVal instanceof Number) {
        metaDataMap.put("id", String.valueOf(idVal));
      }
    }
  }
}
