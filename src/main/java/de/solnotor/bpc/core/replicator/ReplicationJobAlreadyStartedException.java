/*
 * The error for a job id that is already started.
 */
package de.solnotor.bpc.core.replicator;

import de.solnotor.bpc.core.exception.CoreErrorCode;
import de.solnotor.bpc.util.MapUtil;

/**
 * The replication job with the given id is started already.
 */
public class ReplicationJobAlreadyStartedException extends ReplicationJobException {

    public ReplicationJobAlreadyStartedException(String replicationJobId) {
        // The id goes in under "replicationJobId", the name that the message key's ${...}
        // placeholder uses.
        super(CoreErrorCode.REPLICATION_JOB_ALREADY_STARTED, "The replication job '${replicationJobId}' is already started.",
                MapUtil.mapOf("replicationJobId", replicationJobId));
    }
}
