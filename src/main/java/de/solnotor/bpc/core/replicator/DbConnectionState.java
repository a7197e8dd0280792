/*
 * Snapshots a JDBC connection's auto-commit flag and transaction isolation level when the object
 * is created, so callers can change them for a while and later put them back with restore. The
 * factory builds the instance and takes the snapshot at once. setAutoCommit and setReadUncommitted
 * change the live connection, and restore writes back whichever values were captured. A null
 * connection makes every method do nothing, and a value that could not be read stays null and is
 * skipped by restore.
 */
package de.solnotor.bpc.core.replicator;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.SQLException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class DbConnectionState {

    private static final Logger LOGGER = LogManager.getLogger(DbConnectionState.class);

    private Connection dbConnection;

    /**
     * Boxed so that null can mark a value that could not be read; restore skips any field that is
     * still null.
     */
    private Boolean previousAutoCommit;
    private Integer previousTransactionIsolationLevel;

    /**
     * The snapshot is taken here, so call this before changing the connection's settings, or the
     * changed values become what restore later writes back.
     */
    public static DbConnectionState fromConnection(Connection dbConnection) {
        return new DbConnectionState(dbConnection);
    }

    private DbConnectionState() {

    }

    private DbConnectionState(Connection dbConnection) {
        this.dbConnection = dbConnection;
        this.keepFrom(dbConnection);
    }

    /**
     * Each value is read in its own try block, so a failure reading auto-commit still lets the
     * isolation level be captured; failures are only logged.
     */
    private void keepFrom(Connection dbConnection) {
        if (dbConnection == null) {
            return;
        }

        // keep previous auto commit state
        try {
            previousAutoCommit = dbConnection.getAutoCommit();
        } catch (SQLException ex) {
            LOGGER.warn("Could not get auto commit state. Will not able to restore it.", ex); // NOSONAR
        }

        // keep previous transaction isolation level
        try {
            previousTransactionIsolationLevel = dbConnection.getTransactionIsolation();
        } catch (SQLException ex) {
            LOGGER.warn("Could not get the transaction isolation level. Will not able to restore it.", ex); // NOSONAR
        }
    }

    /**
     * Unlike setReadUncommitted and restore, this lets SQLException reach the caller.
     */
    public void setAutoCommit(boolean autoCommit) throws SQLException {
        if (dbConnection == null) {
            return;
        }
        dbConnection.setAutoCommit(autoCommit);
    }

    /**
     * Nothing changes when the driver does not support READ_UNCOMMITTED. With enable false, the
     * captured level is set again, and nothing is set if no level was captured. SQL errors are
     * logged, not thrown.
     */
    public void setReadUncommitted(boolean enable) {
        if (dbConnection == null) {
            return;
        }

        try {
            DatabaseMetaData dbm = dbConnection.getMetaData();

            if (dbm.supportsTransactionIsolationLevel(Connection.TRANSACTION_READ_UNCOMMITTED)) {
                if (enable) {
                    dbConnection.setTransactionIsolation(Connection.TRANSACTION_READ_UNCOMMITTED);
                } else if (previousTransactionIsolationLevel != null) {
                    dbConnection.setTransactionIsolation(previousTransactionIsolationLevel);
                }
            }
        } catch (SQLException ex) {
            LOGGER.warn("Could not set the transaction isolation level to read uncommitted.", ex); // NOSONAR
        }
    }

    /**
     * Each setting is restored in its own try block, so a failure restoring auto-commit does not
     * stop the isolation level from being restored.
     */
    public void restore() {
        if (dbConnection == null) {
            return;
        }

        // restore auto commit state
        if (previousAutoCommit != null) {
            try {
                dbConnection.setAutoCommit(previousAutoCommit);
            } catch (SQLException ex) {
                LOGGER.warn("Could not restore auto commit state to {}.", previousAutoCommit, ex); // NOSONAR
            }
        }

        // restore transaction isolation level
        if (previousTransactionIsolationLevel != null) {
            try {
                dbConnection.setTransactionIsolation(previousTransactionIsolationLevel);
            } catch (SQLException ex) {
                LOGGER.warn("Could not restore the transaction isolation level to {}.", previousTransactionIsolationLevel, ex); // NOSONAR
            }
        }
    }

}
