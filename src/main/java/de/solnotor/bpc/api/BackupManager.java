package de.solnotor.bpc.api;

/**
 * Keeps the program's backup snapshot repository and schedules its cleanup.
 */
public interface BackupManager {
}
