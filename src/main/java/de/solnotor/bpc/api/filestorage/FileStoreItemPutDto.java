/*
 * A plain mutable holder whose public fields are set directly, with no getters or validation.
 */
package de.solnotor.bpc.api.filestorage;

import de.solnotor.bpc.api.ItemRestriction;

/**
 * The metadata of a file storage item that a user may change; null fields stay as they are.
 */
public class FileStoreItemPutDto {

    public String filename;

    public ItemRestriction readRestriction;

    public ItemRestriction writeRestriction;

    /**
     * Prints every field, with null ones appearing as the text null.
     */
    @Override
    public String toString() {
        return "FileStoreItemPutDto{filename=" + filename + ", readRestriction=" + readRestriction + ", writeRestriction="
                + writeRestriction + "}";
    }
}
