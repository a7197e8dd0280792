/*
 * Signals that the user fails an item's access restriction, mapped to the forbidden code.
 */
package de.solnotor.bpc.api.filestorage.exception;

import de.solnotor.bpc.api.SystemException;
import de.solnotor.bpc.api.exception.BpcErrorCode;

import java.util.Map;

/**
 * The user does not meet the restriction of the file storage item.
 */
public class FileStoreItemRightsException extends SystemException {

    public FileStoreItemRightsException(String itemId) {
        // The id may be null; String.valueOf keeps Map.of from rejecting it.
        super(BpcErrorCode.FILE_STORAGE_FORBIDDEN, "The user has no access to the file '${itemId}'.", Map.of("itemId", String.valueOf(itemId)));
    }
}
