/*
 * Holds what TailSyncTask needs to compare a row with its document and to fetch the row again by
 * id. A null last-update timestamp marks a record rebuilt from a document's id fields rather than
 * read from the database.
 */
package de.solnotor.bpc.core.replicator.tailsync;

import de.solnotor.bpc.core.replicator.OpenSearchRecordID;

import java.sql.Timestamp;
import java.util.LinkedHashMap;

/**
 * The id columns and the last-update value of one database row.
 */
class RecordData {

    private final LinkedHashMap<String, Object> idColumnNamesAndValues;
    private final Timestamp lastUpdateTimestamp;

    RecordData(LinkedHashMap<String, Object> idColumnNamesAndValues, Timestamp lastUpdateTimestamp) {
        this.idColumnNamesAndValues = idColumnNamesAndValues;
        this.lastUpdateTimestamp = lastUpdateTimestamp;
    }

    /**
     * The id of the row's document, as the replication gives it.
     */
    String getRecordId() {
        // Computed on every call from the id values, not cached.
        return OpenSearchRecordID.create(idColumnNamesAndValues);
    }

    LinkedHashMap<String, Object> getIdColumnNamesAndValues() {
        return idColumnNamesAndValues;
    }

    Timestamp getLastUpdateTimestamp() {
        return lastUpdateTimestamp;
    }
}
