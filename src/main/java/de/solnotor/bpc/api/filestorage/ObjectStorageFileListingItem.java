package de.solnotor.bpc.api.filestorage;

/**
 * One object of a bucket listing; information may be null.
 */
public record ObjectStorageFileListingItem(String key, ObjectStorageFileInformation information) {
}
