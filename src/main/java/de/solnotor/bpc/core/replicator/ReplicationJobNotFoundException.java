/*
 * The error for a job id that does not exist.
 */
package de.solnotor.bpc.core.replicator;

import de.solnotor.bpc.core.exception.CoreErrorCode;
import de.solnotor.bpc.util.MapUtil;

/**
 * No replication job has the given id.
 */
public class ReplicationJobNotFoundException extends ReplicationJobException {

    public ReplicationJobNotFoundException(String replicationJobId) {
        // The parameter name matches the ${replicationJobId} placeholder in the key.
        super(CoreErrorCode.REPLICATION_JOB_NOT_FOUND, "The replication job '${replicationJobId}' does not exist.",
                MapUtil.mapOf("replicationJobId", replicationJobId));
    }
}
