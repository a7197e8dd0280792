/*
 * Declares what a replication job gets from its host and how it reports back. It supplies the
 * OpenSearch service, a database connection, lookup joins, valid percolators for an index and the
 * restart-timestamp save interval. It also accepts the job's finish notice and its log data.
 */
package de.solnotor.bpc.core.replicator;

import de.solnotor.bpc.api.Percolator;
import de.solnotor.bpc.api.PercolatorsProcessor;
import de.solnotor.bpc.api.db.exception.DataSourceNotFoundException;
import de.solnotor.bpc.api.exception.ServiceNotFoundException;
import de.solnotor.bpc.api.service.OpenSearchService;
import de.solnotor.bpc.core.lookupjoins.LookupJoins;
import de.solnotor.bpc.core.replicator.logger.ReplicationJobLogData;
import de.solnotor.bpc.core.replicator.tailsync.logger.TailsyncLogData;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Set;

public interface ReplicationJobCallback {

    void onFinished(String replicationType, ReplicationJob replicationJob, PercolatorsProcessor percolatorsProcessor);

    OpenSearchService getOpenSearchService() throws ServiceNotFoundException;


    /**
     * May fail on lookup of the service or data source as well as on opening the SQL connection,
     * each with its own exception type.
     */
    Connection getDatabaseConnection(ReplicationJob replicationJob) throws ServiceNotFoundException, DataSourceNotFoundException, SQLException;

    LookupJoins getLookupJoins(ReplicationJob replicationJob);

    Set<Percolator> getAllValidPercolatorsFromIndex(OpenSearchService oss, String index) throws ServiceNotFoundException;


    void persistReplicationJobLogData(ReplicationJobLogData replicationJobLogData);

    void logTailsyncData(TailsyncLogData tailsyncLogData);

    /**
     * A value of zero or less makes
     * LastUpdateTimestampOnRestartHandler.isTimeToPersistTheTimestampUsedToRestartReplication
     * return true on every call.
     */
    int getReplicationJobsLastUpdateTimestampOnRestartSaveIntervalInMinutes();

}
