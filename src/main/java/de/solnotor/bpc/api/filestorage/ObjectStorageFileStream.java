package de.solnotor.bpc.api.filestorage;

import java.io.InputStream;

/**
 * The content of an object as a stream, with its length.
 */
public record ObjectStorageFileStream(InputStream fileStream, long streamLength) {
}
