/*
 * Reads a job's target from its module configuration once, at construction, and hands it unchanged
 * to the shadow copy, tail sync and consistency check code. Those tasks take the index name for
 * their requests and use the shared converter to turn database column names into document field
 * names. The creation settings and mappings matter only when an index is created: ShadowCopyTask
 * checks the has methods first and otherwise uses the search service's defaults, or passes no
 * mappings.
 */
package de.solnotor.bpc.core.replicator;

import de.solnotor.bpc.api.ModuleConfiguration;

import java.util.Map;

/**
 * Where a replication job writes: an index (or alias), with the settings and mappings it is
 * created with when it is missing.
 */
public class ReplicationTarget {

    public static final String INDEX_FIELD = "replicationIndex";
    public static final String INDEX_CREATION_SETTINGS_FIELD = "replicationIndexCreationSettings";
    public static final String INDEX_MAPPINGS_FIELD = "replicationIndexMappings";

    private final String index;
    private final Map<String, Object> indexCreationSettings;
    private final Map<String, Object> indexMappings;
    /**
     * One converter per target, created here, so every task of the job maps column names to field
     * names the same way.
     */
    private final DbColumnNamesToOpenSearchFieldNamesConverter dbColumnNamesToOpenSearchFieldNamesConverter;

    @SuppressWarnings("unchecked")
    public ReplicationTarget(ModuleConfiguration jobConfig) {
        // asString(null) leaves the index null when the setting is absent; nothing in this class
        // checks for that.
        index = jobConfig.getSettingValue(INDEX_FIELD).asString(null);
        indexCreationSettings = jobConfig.getSettingValue(INDEX_CREATION_SETTINGS_FIELD).asMap();
        indexMappings = jobConfig.getSettingValue(INDEX_MAPPINGS_FIELD).asMap();
        dbColumnNamesToOpenSearchFieldNamesConverter = new DbColumnNamesToOpenSearchFieldNamesConverter();
    }

    public String getIndex() {
        return index;
    }

    /**
     * Null and an empty map both count as absent, so an empty settings object in the configuration
     * leads ShadowCopyTask to the default creation settings.
     */
    public boolean hasIndexCreationSettings() {
        return indexCreationSettings != null && !indexCreationSettings.isEmpty();
    }

    public Map<String, Object> getIndexCreationSettings() {
        return indexCreationSettings;
    }

    public boolean hasIndexMappings() {
        return indexMappings != null && !indexMappings.isEmpty();
    }

    public Map<String, Object> getIndexMappings() {
        return indexMappings;
    }

    public DbColumnNamesToOpenSearchFieldNamesConverter getDbColumnNamesToOpenSearchFieldNamesConverter() {
        return dbColumnNamesToOpenSearchFieldNamesConverter;
    }

    @Override
    public String toString() {
        return "ReplicationTarget{index=" + index + "}";
    }
}
