/*
 * The contract for file items: listing and reading them, serving their content as a response or a
 * presigned URL, creating them from an upload or a reference, replacing their file or metadata,
 * deleting them, and syncing the index with a bucket. Most methods take the caller's session, and
 * those with performUserRestrictionChecks let a caller choose whether that session's rights are
 * checked. The long throws lists show that each call can fail on a missing service, on the index,
 * on the rights of the item or on the storage connection.
 */
package de.solnotor.bpc.api.filestorage;

import de.solnotor.bpc.api.ItemRestriction;
import de.solnotor.bpc.api.SystemException;
import de.solnotor.bpc.api.auth.UserSession;
import de.solnotor.bpc.api.exception.ModuleInstanceNotFoundException;
import de.solnotor.bpc.api.exception.ModuleNotFoundException;
import de.solnotor.bpc.api.exception.OpenSearchIndexMappingNotFoundException;
import de.solnotor.bpc.api.exception.OpenSearchIndexNotFoundException;
import de.solnotor.bpc.api.exception.OpenSearchRelatedException;
import de.solnotor.bpc.api.exception.ServiceNotFoundException;
import de.solnotor.bpc.api.filestorage.exception.FileStorageIndexPreparationException;
import de.solnotor.bpc.api.filestorage.exception.FileStoreBadSortQueryException;
import de.solnotor.bpc.api.filestorage.exception.FileStoreConnectionException;
import de.solnotor.bpc.api.filestorage.exception.FileStoreItemNotFoundException;
import de.solnotor.bpc.api.filestorage.exception.FileStoreItemRightsException;
import de.solnotor.bpc.api.filestorage.exception.FileStoreNoBucketSpecifiedException;
import de.solnotor.bpc.api.multipart.UploadedFile;
import de.solnotor.bpc.api.storage.exception.StoreItemJsonException;

import java.net.URISyntaxException;
import java.net.URL;

import javax.ws.rs.core.Response;

import org.jetbrains.annotations.NotNull;

/**
 * Files kept in the object storages of the file storage backend connections, with their metadata
 * in the {@code bpc-file-storage} index.
 */
public interface FileStorageService {

    /**
     * start and limit are Integer objects rather than ints, and the session is marked NotNull. A
     * sort text the store cannot use ends in FileStoreBadSortQueryException.
     */
    FileStoreItems getItems(Integer start, Integer limit, String backendConnectionId, String bucket, String sort, @NotNull UserSession userSession) throws ServiceNotFoundException, OpenSearchIndexNotFoundException, OpenSearchRelatedException, OpenSearchIndexMappingNotFoundException, FileStorageIndexPreparationException, FileStoreBadSortQueryException;

    /**
     * Looks an item up by its id. Unlike the lookup by location, this one lists a not-found error,
     * a rights error and a connection error.
     */
    FileStoreItem getItem(String itemId, UserSession userSession, boolean performUserRestrictionChecks) throws ServiceNotFoundException, OpenSearchRelatedException, OpenSearchIndexNotFoundException, FileStoreItemNotFoundException, FileStoreItemRightsException, FileStorageIndexPreparationException, ModuleNotFoundException, ModuleInstanceNotFoundException, StoreItemJsonException, FileStoreConnectionException;

    /**
     * Looks an item up by connection, bucket and file key. Its throws list has no not-found error
     * but does have a missing-bucket error.
     */
    FileStoreItem getItem(String fileStorageBackendConnectionId, String bucket, String fileKey, UserSession userSession, boolean performUserRestrictionChecks) throws ServiceNotFoundException, OpenSearchRelatedException, OpenSearchIndexNotFoundException, FileStorageIndexPreparationException, FileStoreBadSortQueryException, OpenSearchIndexMappingNotFoundException, ModuleNotFoundException, ModuleInstanceNotFoundException, FileStoreNoBucketSpecifiedException;

    /**
     * Its throws list shares the not-found and rights errors of the lookup by id.
     */
    boolean isDownloadThroughBpcSet(String itemId, UserSession userSession) throws FileStoreItemRightsException, ServiceNotFoundException, OpenSearchIndexNotFoundException, OpenSearchRelatedException, FileStorageIndexPreparationException, FileStoreItemNotFoundException, ModuleNotFoundException, ModuleInstanceNotFoundException;

    /**
     * Builds a JAX-RS Response for the item's content, and can also fail with a
     * URISyntaxException.
     */
    Response createDownloadResponse(String itemId, boolean isInline, UserSession userSession) throws FileStoreItemRightsException, ServiceNotFoundException, OpenSearchIndexNotFoundException, OpenSearchRelatedException, FileStorageIndexPreparationException, FileStoreItemNotFoundException, ModuleNotFoundException, ModuleInstanceNotFoundException, FileStoreConnectionException, URISyntaxException, StoreItemJsonException;

    /**
     * Returns a URL in place of the content, so the client fetches the file from the object store
     * itself.
     */
    URL getPresignedDownloadUrl(String itemId, boolean isInline, UserSession userSession) throws OpenSearchIndexNotFoundException, OpenSearchRelatedException, FileStorageIndexPreparationException, FileStoreItemNotFoundException, ServiceNotFoundException, FileStoreItemRightsException, ModuleNotFoundException, ModuleInstanceNotFoundException, FileStoreConnectionException, StoreItemJsonException;

    /**
     * Takes the upload with its target bucket and connection, the read and write restrictions and
     * the id of the creating service; any failure arrives as a SystemException.
     */
    FileStoreItem createItem(UploadedFile file, String bucket, String backendConnectionId, ItemRestriction readRestriction, ItemRestriction writeRestriction, String creatorServiceId, UserSession userSession, boolean performUserRestrictionChecks) throws SystemException;

    FileStoreItem createItemFromReference(FileStoreItemCreateFromReferenceDto createFromReferenceDto, UserSession userSession, boolean performUserRestrictionChecks, boolean checkFile) throws SystemException;

    FileStoreItem updateFile(String itemId, UploadedFile file, UserSession userSession) throws SystemException;

    /**
     * Changes the item's metadata from the DTO, while updateFile is the method that takes a new
     * uploaded file.
     */
    FileStoreItem updateItemMetadata(String itemId, FileStoreItemPutDto fileStoreItemPutDto, UserSession userSession) throws SystemException;

    void deleteItem(String itemId, UserSession userSession, boolean performUserRestrictionChecks, boolean skipCloudDelete) throws ServiceNotFoundException, OpenSearchRelatedException, OpenSearchIndexNotFoundException, FileStoreItemNotFoundException, FileStoreItemRightsException, FileStorageIndexPreparationException, ModuleNotFoundException, ModuleInstanceNotFoundException, FileStoreConnectionException;

    /**
     * The result counts the created items in total and per bucket, keyed by bucket name.
     */
    FileStorageSyncResultDto synchronize(FileStorageSyncDto syncDto, UserSession userSession) throws SystemException;

}
