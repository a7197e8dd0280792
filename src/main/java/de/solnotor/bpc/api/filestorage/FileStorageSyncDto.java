package de.solnotor.bpc.api.filestorage;

import de.solnotor.bpc.api.ItemRestriction;

/**
 * A request to index the objects of a connection's bucket (or of all its buckets) that have no
 * item yet, with the restrictions the new items get.
 */
public record FileStorageSyncDto(String backendConnectionId, String bucket, ItemRestriction readRestriction,
        ItemRestriction writeRestriction) {
}
