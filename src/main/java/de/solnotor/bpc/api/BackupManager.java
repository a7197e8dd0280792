package de.solnotor.bpc.api;

import java.io.IOException;
import java.util.List;

/**
 * Keeps the program's backup snapshot repository and schedules its cleanup.
 */
public interface BackupManager {

    /**
     * True once the backup repository is set up.
     */
    boolean isInitialized();

    /**
     * Takes a snapshot of the indices in the backup repository, named {@code <prefix>-<time>}, and
     * returns its name.
     */
    String createBackup(String snapshotPrefix, List<String> indices) throws IOException;
}
