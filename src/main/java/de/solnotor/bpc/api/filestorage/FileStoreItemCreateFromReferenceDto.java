/*
 * Identifies an existing object by connection, bucket and key, with the metadata and restrictions
 * it is registered under.
 */
package de.solnotor.bpc.api.filestorage;

import de.solnotor.bpc.api.ItemRestriction;

/**
 * A request to register an object that is already in the object storage as a file storage item.
 */
public record FileStoreItemCreateFromReferenceDto(String backendConnectionId, String bucket, String fileKey, String filename,
        String contentType, String creatorServiceId, ItemRestriction readRestriction, ItemRestriction writeRestriction) {

    /**
     * Copies every component except the bucket, since records can't be changed in place; any new
     * record component also needs copying here.
     */
    public static FileStoreItemCreateFromReferenceDto getCreateFromReferenceDtoWithBucket(FileStoreItemCreateFromReferenceDto dto,
            String bucket) {
        return new FileStoreItemCreateFromReferenceDto(dto.backendConnectionId(), bucket, dto.fileKey(), dto.filename(),
                dto.contentType(), dto.creatorServiceId(), dto.readRestriction(), dto.writeRestriction());
    }
}
