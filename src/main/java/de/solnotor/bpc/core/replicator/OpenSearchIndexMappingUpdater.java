/*
 * Sends one put-mapping request that declares every date-typed column of a result set as a "date"
 * field in the target index. The first successful call sets a flag, and later calls return at once
 * until reset is called. Field names come from the target's column-name converter, the same kind
 * that names the document fields, so the mapping and the documents agree.
 */
package de.solnotor.bpc.core.replicator;

import de.solnotor.bpc.api.service.OpenSearchService;

import java.io.IOException;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Types;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.opensearch.client.RequestOptions;
import org.opensearch.client.indices.PutMappingRequest;

/**
 * Maps the date columns of the source as date fields of the target index, once until reset, so
 * that range queries on them (the last-update column above all) compare dates.
 */
public class OpenSearchIndexMappingUpdater {

    private static final Logger LOGGER = LogManager.getLogger(OpenSearchIndexMappingUpdater.class);
    /**
     * These are the same JDBC types that DbResultSetToJsonConverter writes as ISO instants, so
     * every field written in that form is mapped as a date.
     */
    private static final Set<Integer> DATE_TYPES = Set.of(Types.DATE, Types.TIME, Types.TIMESTAMP, Types.TIMESTAMP_WITH_TIMEZONE, Types.TIME_WITH_TIMEZONE);

    private final String replicationJobId;
    private final ReplicationTarget target;
    /**
     * Volatile, so a reset from another thread is seen by the next using call.
     */
    private volatile boolean updated;

    public OpenSearchIndexMappingUpdater(String replicationJobId, ReplicationTarget target) {
        this.replicationJobId = replicationJobId;
        this.target = target;
    }

    public void reset() {
        updated = false;
    }

    public void using(OpenSearchService oss, ResultSet rs) throws SQLException, IOException {
        // After the first call, columns that later result sets add are not mapped until reset.
        if (updated) {
            return;
        }
        ResultSetMetaData metaData = rs.getMetaData();
        Map<String, Object> properties = new LinkedHashMap<>();
        for (int i = 1; i <= metaData.getColumnCount(); i++) {
            if (DATE_TYPES.contains(metaData.getColumnType(i))) {
                properties.put(target.getDbColumnNamesToOpenSearchFieldNamesConverter().convert(metaData.getColumnLabel(i)), Map.of("type", "date"));
            }
        }
        if (!properties.isEmpty()) {
            // If the request throws, the flag stays false and the next call tries again.
            oss.getClient().indices().putMapping(new PutMappingRequest(target.getIndex()).source(Map.of("properties", properties)), RequestOptions.DEFAULT);
            LOGGER.info("{}: Date fields {} mapped in '{}'", replicationJobId, properties.keySet(), target.getIndex());
        }
        // The flag is set even when no date columns exist, so the metadata is not scanned again.
        updated = true;
    }
}
