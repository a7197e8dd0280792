/*
 * Keeps a replication job's restart timestamp in the target index's metadata and limits how often
 * it is written. The metadata key is built from the job id. saveToIndex and deleteFromIndex record
 * the wall-clock time of each write. isTimeToPersistTheTimestampUsedToRestartReplication compares
 * that time with a minute interval. reset sets the recorded time back to zero, so the next check
 * passes for any interval.
 */
package de.solnotor.bpc.core.replicator;

import de.solnotor.bpc.api.exception.OpenSearchRelatedException;
import de.solnotor.bpc.api.service.OpenSearchService;

import java.sql.Timestamp;
import java.util.Objects;
import java.util.concurrent.TimeUnit;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class LastUpdateTimestampOnRestartHandler {

    private static final Logger LOGGER = LogManager.getLogger(LastUpdateTimestampOnRestartHandler.class);

    private final String replicationJobId;
    private final ReplicationTarget target;
    /**
     * Wall-clock millis of the last save or delete; 0 means none yet, so the elapsed time measured
     * against it is huge.
     */
    private long lastSavedTimestampOnRestartTimeInMillis;

    public LastUpdateTimestampOnRestartHandler(final String replicationJobId, final ReplicationTarget target) {
        this.replicationJobId = Objects.requireNonNull(replicationJobId, "replicationJobId must not be null");
        this.target = Objects.requireNonNull(target, "target must not be null");
        this.lastSavedTimestampOnRestartTimeInMillis = 0;
    }

    public void reset() {
        this.lastSavedTimestampOnRestartTimeInMillis = 0;
    }

    public Timestamp readFromIndex(final OpenSearchService oss) {
        LOGGER.debug("readFromIndex oss=...");

        // The key is the fixed prefix plus the job id, for example job "orders" gives
        // "last_update_timestamp:::orders", and saveToIndex and deleteFromIndex use the same key.
        Object lastUpdateTimestampOnRestartObject = oss.getMetaDataValue(target.getIndex(), "last_update_timestamp:::" + replicationJobId);
        // A value that is not a Number, including a missing one returned as null, gives null; a
        // number is taken as epoch milliseconds.
        if (lastUpdateTimestampOnRestartObject instanceof Number) {
            Number lastUpdateTimestampOnRestart = (Number) lastUpdateTimestampOnRestartObject;
            return new Timestamp(lastUpdateTimestampOnRestart.longValue());
        }

        return null;
    }

    public void deleteFromIndex(final OpenSearchService oss) throws OpenSearchRelatedException {
        LOGGER.debug("deleteFromIndex oss=...");

        oss.removeMetaDataValue(target.getIndex(), "last_update_timestamp:::" + replicationJobId);
        // A delete counts as a write for the interval check, just like a save.
        lastSavedTimestampOnRestartTimeInMillis = System.currentTimeMillis();
    }

    public void saveToIndex(final OpenSearchService oss, final Timestamp timestamp) throws OpenSearchRelatedException {
        LOGGER.debug("saveToIndex oss=..., timestamp={}", timestamp);

        // Stored as epoch milliseconds, which readFromIndex turns back into a Timestamp; timestamp
        // must not be null.
        oss.setMetaDataValue(target.getIndex(), "last_update_timestamp:::" + replicationJobId, timestamp.getTime());
        lastSavedTimestampOnRestartTimeInMillis = System.currentTimeMillis();
    }

    public boolean isTimeToPersistTheTimestampUsedToRestartReplication(int saveIntervalInMinutes) {
        LOGGER.debug("isTimeToPersistTheTimestampUsedToRestartReplication saveIntervalInMinutes={}", saveIntervalInMinutes);

        // no interval configured, so persist on every call
        if (saveIntervalInMinutes <= 0) {
            return true;
        }

        // Example: an interval of 5 gives 300000 ms, so after a save at time t this returns true
        // from t + 300000 onward.
        return (System.currentTimeMillis() - lastSavedTimestampOnRestartTimeInMillis) >= TimeUnit.MINUTES.toMillis(saveIntervalInMinutes);
    }

}
