/*
 * Copies configuration documents into the version 36 index. For each logservice instance, it
 * derives a boolean shouldConfigureChildData setting from that instance's openSearchChildIndex and
 * rdmsChildTable settings. Existing documents of that setting for real instances are dropped, and
 * new ones are emitted next to the child data hits that trigger them. The writtenValues map keeps
 * state across hits for the life of the object.
 */
package de.solnotor.bpc.core.opensearch.migration;

import de.solnotor.bpc.api.service.OpenSearchService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.opensearch.action.index.IndexRequest;
import org.opensearch.client.RestHighLevelClient;
import org.opensearch.common.xcontent.XContentType;
import org.opensearch.search.SearchHit;

public class BpcConfigurationIndexMigrationFromModelVersion35To36 extends AllSearchHitsMigration {
  private static final Logger LOGGER = LogManager.getLogger(BpcConfigurationIndexMigrationFromModelVersion35To36.class);

  private static final String MODULE_ID_LOGSERVICE = "logservice";
  private static final String NO_INSTANCE = "noinstance";

  private static final String SETTING_NAME_SHOULD_CONFIGURE_CHILD_DATA = "shouldConfigureChildData";

  private static final Set<String> CHILD_DATA_SETTINGS = Set.of(
          "openSearchChildIndex",
          "rdmsChildTable"
  );

  /**
   * Stores, per derived setting id, the last value emitted. Later hits for the same instance emit
   * again only to raise false to true.
   */
  private final Map<String, Boolean> writtenValues = new HashMap<>();

  public BpcConfigurationIndexMigrationFromModelVersion35To36(OpenSearchService oss) {
    super(oss, 36);
  }

  @Override
  List<IndexRequest> migrateSearchHit(RestHighLevelClient osClient, IndexToMigrate oldIndex, IndexToMigrate newIndex, SearchHit hit) {
    Map<String, Object> sourceValues = hit.getSourceAsMap();
    if (!hit.getId().equals(sourceValues.get("id"))) {
      LOGGER.warn("Skipping document with ID mismatch: {} != {}", hit.getId(), sourceValues.get("id"));
      return null;
    }

    // Dropped here because it is regenerated from the child data settings; the noinstance entry is
    // kept.
    if (isExistingShouldConfigureChildDataSetting(sourceValues)) {
      return null;
    }

    List<IndexRequest> requests = new ArrayList<>();
    requests.add(new IndexRequest(newIndex.getName()).id(hit.getId()).source(sourceValues, XContentType.JSON));

    IndexRequest shouldConfigureChildData = createShouldConfigureChildDataSetting(newIndex, sourceValues);
    if (shouldConfigureChildData != null) {
      requests.add(shouldConfigureChildData);
    }

    return requests;
  }

  private boolean isExistingShouldConfigureChildDataSetting(Map<String, Object> sourceValues) {
    if (!MODULE_ID_LOGSERVICE.equals(sourceValues.get("moduleId"))) {
      return false;
    }

    if (NO_INSTANCE.equals(sourceValues.get("instanceId"))) {
      return false;
    }

    return SETTING_NAME_SHOULD_CONFIGURE_CHILD_DATA.equals(sourceValues.get("name"));
  }

  IndexRequest createShouldConfigureChildDataSetting(IndexToMigrate newIndex, Map<String, Object> sourceValues) {
    String moduleId = (String) sourceValues.get("moduleId");
    String instanceId = (String) sourceValues.get("instanceId");
    String settingName = (String) sourceValues.get("name");

    if (!MODULE_ID_LOGSERVICE.equals(moduleId)) return null;
    if (instanceId == null || NO_INSTANCE.equals(instanceId)) return null;
    if (!CHILD_DATA_SETTINGS.contains(settingName)) return null;

    boolean configured = isConfigured(sourceValues.get("value"));
    String newSettingId = createV1SettingId(moduleId, instanceId, SETTING_NAME_SHOULD_CONFIGURE_CHILD_DATA);

    // Example: a blank openSearchChildIndex emits false. A later non-blank rdmsChildTable emits
    // true under the same id, and because both requests share that id, the later write replaces
    // the earlier one. In the opposite order, true is emitted first and the blank setting then
    // emits nothing.
    Boolean writtenValue = writtenValues.get(newSettingId);
    if (writtenValue != null && (writtenValue || !configured)) {
      return null;
    } else {
      writtenValues.put(newSettingId, configured);
    }

    Map<String, Object> newSettingMap = createV1SettingMap(
            newSettingId, moduleId, instanceId, (String) sourceValues.get("instanceType"),
            SETTING_NAME_SHOULD_CONFIGURE_CHILD_DATA, "boolean", configured);

    LOGGER.info("Setting '{}' to {} for logservice instance {}, because of '{}'", SETTING_NAME_SHOULD_CONFIGURE_CHILD_DATA, configured, instanceId, settingName);

    return new IndexRequest(newIndex.getName()).id(newSettingId).source(newSettingMap, XContentType.JSON);
  }

  private boolean isConfigured(Object value) {
    // Only a non-blank String counts as configured. Null, numbers and whitespace-only strings give
    // false.
    return value instanceof String string && !string.isBlank();
  }
}
