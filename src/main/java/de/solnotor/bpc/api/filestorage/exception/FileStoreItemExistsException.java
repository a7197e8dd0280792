/*
 * Signals that an item id is already taken, under the internal error code.
 */
package de.solnotor.bpc.api.filestorage.exception;

import de.solnotor.bpc.api.SystemException;
import de.solnotor.bpc.api.exception.BpcErrorCode;

import java.util.Map;

/**
 * A file storage item with that id exists already.
 */
public class FileStoreItemExistsException extends SystemException {

    public FileStoreItemExistsException(String itemId) {
        // String.valueOf keeps a null id from breaking Map.of.
        super(BpcErrorCode.FILE_STORAGE_INTERNAL_ERROR, "The file '${itemId}' exists already.", Map.of("itemId", String.valueOf(itemId)));
    }
}
