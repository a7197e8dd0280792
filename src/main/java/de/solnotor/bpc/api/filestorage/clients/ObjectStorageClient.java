/*
 * Puts one object storage behind bucket-and-key operations: reading a stream, presigning a
 * download link, uploading, deleting, inspecting and listing objects. Failures of the storage
 * surface as FileStoreConnectionException. Listings are paged by key: the last key of one page is
 * passed as startAfterKey for the next. The static helper builds a Content-Disposition value from
 * a filename.
 */
package de.solnotor.bpc.api.filestorage.clients;

import de.solnotor.bpc.api.filestorage.FileStoreItem;
import de.solnotor.bpc.api.filestorage.ObjectStorageFileInformation;
import de.solnotor.bpc.api.filestorage.ObjectStorageFileListingItem;
import de.solnotor.bpc.api.filestorage.ObjectStorageFileStream;
import de.solnotor.bpc.api.filestorage.exception.FileStoreConnectionException;
import de.solnotor.bpc.api.multipart.UploadedFile;

import java.net.URLEncoder;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;

/**
 * The operations on one object storage that the file storage needs; a bucket is an S3 bucket, an
 * Azure container or a Google Cloud Storage bucket.
 */
public interface ObjectStorageClient {

    /**
     * A Content-Disposition header with the plain filename and its UTF-8 form (RFC 5987).
     */
    static String getContentDispositionHeader(String filename, boolean inline) {
        String name = filename == null ? "file" : filename;
        // Keeps only printable ASCII in the plain filename and replaces every other character with
        // an underscore. Backslashes are escaped before quotes so that the backslashes added for
        // quotes are not doubled.
        String plain = name.replaceAll("[^\\x20-\\x7e]", "_").replace("\\", "\\\\").replace("\"", "\\\"");
        // URLEncoder writes a space as + and already turns a literal + into %2B, so this replace
        // only changes spaces to %20. Example: "Bericht ü.pdf" gives filename="Bericht _.pdf";
        // filename*=UTF-8''Bericht%20%C3%BC.pdf.
        String encoded = URLEncoder.encode(name, StandardCharsets.UTF_8).replace("+", "%20");
        return (inline ? "inline" : "attachment") + "; filename=\"" + plain + "\"; filename*=UTF-8''" + encoded;
    }

    ObjectStorageFileStream getFileAsStream(FileStoreItem fileStoreItem) throws FileStoreConnectionException;

    URL getPresignedDownloadURL(FileStoreItem fileStoreItem, boolean inline, int validityMinutes) throws FileStoreConnectionException;

    void uploadFile(UploadedFile file, String bucket, String key, String contentType) throws FileStoreConnectionException;

    void deleteFile(String bucket, String key) throws FileStoreConnectionException;

    /**
     * The object's information, or null when the bucket holds no such object.
     */
    ObjectStorageFileInformation getFileInformation(String bucket, String key) throws FileStoreConnectionException;

    List<String> listBuckets() throws FileStoreConnectionException;

    /**
     * Up to limit keys of the bucket in key order, after startAfterKey when that is not null.
     */
    List<String> listBucketFiles(String bucket, String startAfterKey, int limit) throws FileStoreConnectionException;

    List<ObjectStorageFileListingItem> listBucketFilesWithInformation(String bucket, String startAfterKey, int limit)
            throws FileStoreConnectionException;
}
