package de.solnotor.bpc.api.filestorage;

import java.util.Map;

/**
 * How many items an index sync created, in total and per bucket.
 */
public record FileStorageSyncResultDto(long totalSynced, Map<String, Long> bucketResults) {
}
