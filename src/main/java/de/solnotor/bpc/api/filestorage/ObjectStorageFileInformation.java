package de.solnotor.bpc.api.filestorage;

import java.time.ZonedDateTime;

/**
 * What the object storage tells about an object; crc32 is 8 lowercase hex digits or null.
 */
public record ObjectStorageFileInformation(long size, String crc32, String contentType, ZonedDateTime creationDate,
        ZonedDateTime lastModified) {
}
