package de.solnotor.bpc.api.filestorage;

/**
 * The answer to an upload or a registration: the item that was created.
 */
public record FileUploadedResponseDto(boolean success, FileStoreItem item) {
}
