/*
 * Signals a missing item, either by item id or by bucket and key in the object storage, under the
 * not-found code.
 */
package de.solnotor.bpc.api.filestorage.exception;

import de.solnotor.bpc.api.SystemException;
import de.solnotor.bpc.api.exception.BpcErrorCode;

import java.util.Map;

/**
 * No file storage item has that id, or the object storage holds no such file.
 */
public class FileStoreItemNotFoundException extends SystemException {

    public FileStoreItemNotFoundException(String itemId) {
        super(BpcErrorCode.FILE_STORAGE_NOT_FOUND, "The file '${itemId}' does not exist.", Map.of("itemId", String.valueOf(itemId)));
    }

    /**
     * Used when the object itself is missing; either value may be null and then prints as the text
     * null.
     */
    public FileStoreItemNotFoundException(String bucket, String fileKey) {
        super(BpcErrorCode.FILE_STORAGE_NOT_FOUND, "The bucket '${bucket}' holds no file '${fileKey}'.",
                Map.of("bucket", String.valueOf(bucket), "fileKey", String.valueOf(fileKey)));
    }
}
