/*
 * Stores files in object storage, reached through pooled clients per backend connection, and keeps
 * each file's metadata as an item in OpenSearch through a persistence handler built fresh for each
 * call. Create, replace and delete touch both stores in a fixed order, object first and metadata
 * second, and createItem removes a new upload again if saving its metadata fails. Lookups by item
 * id check the item's read restriction, except where the caller switches checks off. Items whose
 * metadata was never compared with the cloud file are synced lazily on read or presign. Downloads
 * either redirect to a short-lived presigned URL or stream through this service, as the connection
 * configuration decides, and synchronize walks buckets page by page to index objects that have no
 * metadata yet.
 */
package de.solnotor.bpc.core.filestorage;

import de.solnotor.bpc.api.BpcService;
import de.solnotor.bpc.api.BpcServicesTracker;
import de.solnotor.bpc.api.ItemRestriction;
import de.solnotor.bpc.api.ModuleManager;
import de.solnotor.bpc.api.SystemException;
import de.solnotor.bpc.api.auditlog.UserAuditLog;
import de.solnotor.bpc.api.auth.UserSession;
import de.solnotor.bpc.api.exception.BpcErrorCode;
import de.solnotor.bpc.api.exception.ModuleInstanceNotFoundException;
import de.solnotor.bpc.api.exception.ModuleNotFoundException;
import de.solnotor.bpc.api.exception.OpenSearchIndexMappingNotFoundException;
import de.solnotor.bpc.api.exception.OpenSearchIndexNotFoundException;
import de.solnotor.bpc.api.exception.OpenSearchRelatedException;
import de.solnotor.bpc.api.exception.ServiceNotFoundException;
import de.solnotor.bpc.api.filestorage.FileStorageService;
import de.solnotor.bpc.api.filestorage.FileStorageSyncDto;
import de.solnotor.bpc.api.filestorage.FileStorageSyncResultDto;
import de.solnotor.bpc.api.filestorage.FileStoreItem;
import de.solnotor.bpc.api.filestorage.FileStoreItemCreateFromReferenceDto;
import de.solnotor.bpc.api.filestorage.FileStoreItemPutDto;
import de.solnotor.bpc.api.filestorage.FileStoreItems;
import de.solnotor.bpc.api.filestorage.ObjectStorageFileInformation;
import de.solnotor.bpc.api.filestorage.ObjectStorageFileListingItem;
import de.solnotor.bpc.api.filestorage.ObjectStoreReference;
import de.solnotor.bpc.api.filestorage.clients.ObjectStorageClient;
import de.solnotor.bpc.api.filestorage.clients.ObjectStorageClientPoolService;
import de.solnotor.bpc.api.filestorage.exception.FileStorageIndexPreparationException;
import de.solnotor.bpc.api.filestorage.exception.FileStoreBadSortQueryException;
import de.solnotor.bpc.api.filestorage.exception.FileStoreConnectionException;
import de.solnotor.bpc.api.filestorage.exception.FileStoreItemExistsException;
import de.solnotor.bpc.api.filestorage.exception.FileStoreItemNotFoundException;
import de.solnotor.bpc.api.filestorage.exception.FileStoreItemRightsException;
import de.solnotor.bpc.api.filestorage.exception.FileStoreNoBucketSpecifiedException;
import de.solnotor.bpc.api.multipart.UploadedFile;
import de.solnotor.bpc.api.service.OpenSearchService;
import de.solnotor.bpc.api.storage.exception.StoreItemJsonException;
import de.solnotor.bpc.core.filestorage.misc.FileStorageHelper;
import de.solnotor.bpc.util.ContentTypeUtil;
import de.solnotor.bpc.util.StringUtil;
import de.solnotor.bpc.util.UUIDGenerator;

import java.io.IOException;
import java.net.URISyntaxException;
import java.net.URL;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.zip.CRC32;

import javax.ws.rs.core.Response;
import javax.ws.rs.core.StreamingOutput;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.osgi.framework.BundleContext;

/**
 * Serves both as a bundle service and as the file-storage API; apart from the three service
 * trackers it keeps no state between calls, so every operation looks up its collaborators at the
 * moment it runs.
 */
public class FileStorageServiceImpl implements BpcService, FileStorageService {

    private static final Logger LOGGER = LogManager.getLogger(FileStorageServiceImpl.class);
    /**
     * May be null, in which case none of the trackers below is created and every method that needs
     * a service has no tracker to ask.
     */
    private final BundleContext bundleContext;
    private BpcServicesTracker<ModuleManager> moduleManagerTracker;
    /**
     * Stays null when no bundle context was given; getOpenSearchService reads it on every service
     * call.
     */
    private BpcServicesTracker<OpenSearchService> openSearchServiceTracker = null;
    private BpcServicesTracker<ObjectStorageClientPoolService> objectStorageClientPoolServiceTracker;
    /**
     * Lifetime handed to the storage client when presigning, so a download link stops working five
     * minutes after it is issued.
     */
    private static final int PRESIGN_URL_VALIDITY_MINUTES = 5;

    /**
     * Trackers are only created with a real bundle context, so constructing with null only logs a
     * warning.
     */
    public FileStorageServiceImpl(BundleContext bundleContext) {
        this.bundleContext = bundleContext;
        
        if (bundleContext != null) {
            this.moduleManagerTracker = new BpcServicesTracker<>(bundleContext, ModuleManager.class);
            this.openSearchServiceTracker = new BpcServicesTracker<>(bundleContext, OpenSearchService.class);
            this.objectStorageClientPoolServiceTracker =  new BpcServicesTracker<>(bundleContext, ObjectStorageClientPoolService.class);
        } else {
            LOGGER.warn("BundleContext is null? Hopefully this is just an integration test.");
        }
    }


    @Override
    public void shutdownService() {
        LOGGER.info("shutdownService");
        // Runs on service shutdown and hands this instance to the tracker utility so the trackers
        // tied to it can be stopped.
        BpcServicesTracker.stopAll(this);
    }

    @Override
    public BundleContext getBundleContext() {
        return bundleContext;
    }

    /**
     * Resolves the OpenSearch service through its tracker on every call instead of caching it, so
     * a restarted OpenSearch bundle is picked up by the next request.
     */
    public OpenSearchService getOpenSearchService() throws ServiceNotFoundException {
        return openSearchServiceTracker.getService();
    }

    // SERVICE METHODS

    @Override
    public FileStoreItems getItems(Integer start, Integer limit, String backendConnectionId, String bucket, String sort, @NotNull UserSession userSession) throws ServiceNotFoundException, OpenSearchIndexNotFoundException, OpenSearchRelatedException, OpenSearchIndexMappingNotFoundException, FileStorageIndexPreparationException, FileStoreBadSortQueryException {
        LOGGER.info("getItems start={}, limit={}, backendConnectionId={}, bucket={}, userSession=...", start, limit, backendConnectionId, bucket);
        // Clamps the paging start, so null or a negative value such as -3 becomes 0.
        if (start == null || start < 0) {
            start = 0;
            LOGGER.debug("No 'start' parameter given or out of range. Set start to {}", start);
        }
        // Null, negative, or anything above 10000 (for example 20000) becomes exactly 10000, which
        // is therefore also the largest page a caller can get.
        if (limit == null || limit < 0 || limit > 10000) {
            limit = 10000;
            LOGGER.debug("No 'limit' parameter given or out of range. Set limit to {}", limit);
        }

        // A new handler per call wraps the current OpenSearch service; handlers are never shared
        // between requests.
        var persistenceHandler = new FileStoragePersistenceHandler(this.getOpenSearchService());

        // Passes null as the file-key filter and always hands the session on, whereas the
        // key-based getItem passes null instead of the session when checks are off.
        return persistenceHandler.loadFileStoreItems(start, limit, backendConnectionId, bucket, null, sort, userSession);
    }

    @Override
    public FileStoreItem getItem(String itemId, UserSession userSession, boolean performUserRestrictionChecks) throws ServiceNotFoundException, OpenSearchRelatedException, OpenSearchIndexNotFoundException, FileStoreItemNotFoundException, FileStoreItemRightsException, FileStorageIndexPreparationException, ModuleNotFoundException, ModuleInstanceNotFoundException, StoreItemJsonException, FileStoreConnectionException {
        LOGGER.info("getItem itemId={}, userSession=...", itemId);
        var persistenceHandler = new FileStoragePersistenceHandler(this.getOpenSearchService());

        // Load Item
        var storeItem = persistenceHandler.loadFileStoreItem(itemId);

        // With checks off the item is returned to any caller, including before its first cloud
        // sync.
        if (performUserRestrictionChecks && !storeItem.isReadableBy(userSession)) {
            throw new FileStoreItemRightsException(itemId);
        }

        // Sync metadata with cloud file if it **has not** been checked yet
        if (storeItem != null && !storeItem.isCheckedWithCloud()) {
            // Runs only once per item: a successful sync stores the item with its checked flag
            // set, so later reads skip the cloud call. A null result (connection error or object
            // not uploaded yet) falls back to the unsynced item.
            var updatedStoreItem = syncMetadataWithCloudFile(persistenceHandler, storeItem);
            if (updatedStoreItem != null) {
                return updatedStoreItem;
            }
        }
        return storeItem;
    }

    @Override
    public FileStoreItem getItem(String fileStorageBackendConnectionId, String bucket, String fileKey, UserSession userSession, boolean performUserRestrictionChecks) throws ServiceNotFoundException, OpenSearchRelatedException, OpenSearchIndexNotFoundException, FileStorageIndexPreparationException, FileStoreBadSortQueryException, OpenSearchIndexMappingNotFoundException, ModuleNotFoundException, ModuleInstanceNotFoundException, FileStoreNoBucketSpecifiedException {
        LOGGER.info("getItem fileStorageBackendConnectionId={}, bucket={}, fileKey={}, userSession=..., performUserRestrictionChecks={}", fileStorageBackendConnectionId, bucket, fileKey, performUserRestrictionChecks);
        var persistenceHandler = new FileStoragePersistenceHandler(this.getOpenSearchService());

        // An empty bucket is replaced by the connection's default bucket; if that is empty as well
        // the lookup fails instead of searching without a bucket.
        if (StringUtil.isNullOrEmpty(bucket)) {
            bucket = getDefaultBucket(fileStorageBackendConnectionId);

            if (StringUtil.isNullOrEmpty(bucket)) {
                throw new FileStoreNoBucketSpecifiedException();
            }
        }

        // Asks for at most one item matching connection, bucket and key, and passes null instead
        // of the session when checks are off.
        var fileStoreItems = persistenceHandler.loadFileStoreItems(0, 1, fileStorageBackendConnectionId, bucket, fileKey, null, performUserRestrictionChecks ? userSession : null);
        if (fileStoreItems != null && !fileStoreItems.isEmpty()) {
            return fileStoreItems.getItems().get(0);
        }
        // A missing item yields null here rather than a not-found exception, unlike the id-based
        // getItem.
        return null;
    }

    @Override
    public boolean isDownloadThroughBpcSet(String itemId, UserSession userSession) throws FileStoreItemRightsException, ServiceNotFoundException, OpenSearchIndexNotFoundException, OpenSearchRelatedException, FileStorageIndexPreparationException, FileStoreItemNotFoundException, ModuleNotFoundException, ModuleInstanceNotFoundException {
        LOGGER.info("isDownloadThroughBpcSet itemId={}, userSession=...", itemId);
        var persistenceHandler = new FileStoragePersistenceHandler(this.getOpenSearchService());
        // Delegates to the private overload, which also enforces the read restriction, so callers
        // without read access get a rights exception instead of false.
        return isDownloadThroughBpcSet(persistenceHandler, itemId, userSession);
    }

    @Override
    public Response createDownloadResponse(String itemId, boolean isInline, UserSession userSession) throws FileStoreItemRightsException, ServiceNotFoundException, OpenSearchIndexNotFoundException, OpenSearchRelatedException, FileStorageIndexPreparationException, FileStoreItemNotFoundException, ModuleNotFoundException, ModuleInstanceNotFoundException, FileStoreConnectionException, URISyntaxException, StoreItemJsonException {
        // Builds a 307 redirect to a presigned URL, or a streamed body, depending on the
        // connection's download-through setting.
        var persistenceHandler = new FileStoragePersistenceHandler(this.getOpenSearchService());
        
        // The audit entry is written before the read check, so denied requests are recorded too.
        UserAuditLog.info(userSession, "File-Storage-Download", "File-Storage Download requested for file '" + itemId + "'");

        // The private check throws when the item is unreadable, so the redirect path and the
        // streaming path both run only for users with read access.
        if (!isDownloadThroughBpcSet(persistenceHandler, itemId, userSession)){
            URL presignedUrl = getPresignedDownloadUrl(persistenceHandler, itemId, isInline, userSession);
            // The client follows the redirect and fetches the bytes directly from object storage;
            // this service only sends the short-lived link.
            return Response.temporaryRedirect(presignedUrl.toURI()).build();
        }
        
        // Loaded a second time because the check above returns only a flag; the storage reference
        // and metadata come from this copy.
        FileStoreItem fileItem = persistenceHandler.loadFileStoreItem(itemId);

        ObjectStorageClientPoolService objectStoragePoolService = objectStorageClientPoolServiceTracker.getService();
        // The client is chosen by the backend connection stored on the item, not by any value from
        // the request.
        ObjectStorageClient objectStorageClient = objectStoragePoolService.getObjectStorageClient(fileItem.getObjectStoreReference().backendConnectionId());
        String contentDisposition = ObjectStorageClient.getContentDispositionHeader(fileItem.getFilename(), isInline);

        // Get the input stream from object storage
        var storageFileStream = objectStorageClient.getFileAsStream(fileItem);
        
        // Create a StreamingOutput that transfers data from the input stream to the output stream incrementally
        StreamingOutput stream = output -> {
            // The storage stream is opened before the response is built, so its length can be sent
            // as Content-Length, and it is only closed after the container has copied it to the
            // client, through try-with-resources.
            try (var in = storageFileStream.fileStream()) {
                in.transferTo(output);
            }
        };
        
        // Content-Disposition carries the stored filename and selects inline display or
        // attachment, while Content-Type comes from the item's metadata, not from the stored
        // object.
        return Response.ok(stream)
            .header("Content-Disposition", contentDisposition)
            .header("Content-Type", fileItem.getContentType())
            .header("Content-Length", storageFileStream.streamLength())
            .header("Content-Encoding", "identity") // Prevents GZIP compression
            .build();
    }

    @Override
    public URL getPresignedDownloadUrl(String itemId, boolean isInline, UserSession userSession) throws OpenSearchIndexNotFoundException, OpenSearchRelatedException, FileStorageIndexPreparationException, FileStoreItemNotFoundException, ServiceNotFoundException, FileStoreItemRightsException, ModuleNotFoundException, ModuleInstanceNotFoundException, FileStoreConnectionException, StoreItemJsonException {
        LOGGER.info("getPresignedDownloadUrl itemId={}, userSession=...", itemId);        
        // Audited before the item is loaded or checked, so failed and denied requests are also
        // logged.
        UserAuditLog.info(userSession, "File-Storage-Download (Presigned-URL)", "File-Storage Download (through presigned URL) requested for file '" + itemId + "'");

        var persistenceHandler = new FileStoragePersistenceHandler(this.getOpenSearchService());
        // Uses the private overload, which checks read access and may first sync unchecked
        // metadata before presigning.
        return getPresignedDownloadUrl(persistenceHandler, itemId, isInline, userSession);
    }

    @Override
    public FileStoreItem createItem(UploadedFile file, String bucket, String backendConnectionId, ItemRestriction readRestriction, ItemRestriction writeRestriction, String creatorServiceId, UserSession userSession, boolean performUserRestrictionChecks) throws SystemException {
        // Creates a new item with a fresh id, uploads its bytes under that id as object key, and
        // only then stores the metadata.
        LOGGER.info("createItem file={}, bucket={}, backendConnectionId={}, readRestriction=..., writeRestriction=..., userSession=...", file.getFileName(), bucket, backendConnectionId);
        var persistenceHandler = new FileStoragePersistenceHandler(this.getOpenSearchService());
        // The id also becomes the object key below, so a clash with an existing item is checked
        // before anything is uploaded.
        var itemId = createUniqueItemId(persistenceHandler);

        var creationDate = ZonedDateTime.now();

        // Reads the whole upload once to count its bytes and compute the CRC32, before the file is
        // sent to storage.
        var fileSizeAndChecksum = getFileSizeAndCrc32(file);

        // Default bucket resolution happens before the reference is built, so the stored reference
        // always names a concrete bucket.
        if (StringUtil.isNullOrEmpty(bucket)) {
            bucket = getDefaultBucket(backendConnectionId);
            if (StringUtil.isNullOrEmpty(bucket)) {
                throw new FileStoreNoBucketSpecifiedException();
            }
        }

        // The generated item id is the object key, so objects created here never collide with each
        // other inside a bucket.
        var objectStoreReference = new ObjectStoreReference(backendConnectionId, bucket, itemId);

        var fileItem = FileStoreItem.withId(itemId)
            .withCreator(userSession.getLoginName())
            .withCreatorServiceId(creatorServiceId)
            .withCreationDate(creationDate)
            .withModificationDate(creationDate)
            .withFilename(file.getFileName())
            .withContentType(file.getContentType().toString())
            .withFilesize(fileSizeAndChecksum.fileSize())
            .withChecksumCrc32(fileSizeAndChecksum.crc32())
            .withReadRestriction(readRestriction)
            .withWriteRestriction(writeRestriction)
            .withObjectStoreReference(objectStoreReference)
            .build();


        // Runs after the item is built but before upload, so a creator who would not satisfy their
        // own read or write restriction is rejected without touching storage.
        if (performUserRestrictionChecks) {
            validateFileRestrictionsOnCreate(fileItem, userSession);
        }

        var objectStoragePoolService = objectStorageClientPoolServiceTracker.getService();
        // Resolved from the connection id argument; the same client later deletes the object if
        // saving metadata fails.
        ObjectStorageClient objectStorageClient = objectStoragePoolService.getObjectStorageClient(backendConnectionId);

        // Upload file to cloud storage
        objectStorageClient.uploadFile(file, bucket, itemId, file.getContentType().toString());

        // Persist Metadata to opensearch
        try {
            // Metadata is written only after a successful upload, so an item is never indexed for
            // an object that failed to upload.
            persistenceHandler.saveFileStoreItem(fileItem);
            return fileItem;
        } catch (Exception ex) {
            // Delete added file again
            objectStorageClient.deleteFile(bucket, itemId);
            // The object is removed before the original exception is rethrown, so a failed index
            // write leaves no orphaned file behind.
            throw ex;
        }
    }

    @Override
    public FileStoreItem createItemFromReference(FileStoreItemCreateFromReferenceDto createFromReferenceDto, UserSession userSession, boolean performUserRestrictionChecks, boolean checkFile) throws SystemException {
        LOGGER.info("createItemFromReference createFromReferenceDto={}, userSession=..., performUserRestrictionChecks={}, checkFile={}", createFromReferenceDto, performUserRestrictionChecks, checkFile);
        var objectStoragePoolService = objectStorageClientPoolServiceTracker.getService();

        // An empty bucket is replaced by the connection's default before the existence check and
        // the duplicate lookup use it. If that is empty too, the request is rejected.
        if (StringUtil.isNullOrEmpty(createFromReferenceDto.bucket())) {
            // The DTO is replaced by a copy carrying the default bucket, so every later step,
            // including the duplicate lookup, sees the resolved value.
            var bucket = getDefaultBucket(createFromReferenceDto.backendConnectionId());
            if (StringUtil.isNullOrEmpty(bucket)) {
                throw new FileStoreNoBucketSpecifiedException();
            }
            createFromReferenceDto = FileStoreItemCreateFromReferenceDto.getCreateFromReferenceDtoWithBucket(createFromReferenceDto, bucket);
        }

        // Check if the file exists in the object storage
        ObjectStorageFileInformation fileInfo = null;
        // With checkFile off, no cloud call is made and the item is created from request data
        // alone, with size 0 and no checksum.
        if (checkFile) {
            var objectStorageClient = objectStoragePoolService.getObjectStorageClient(createFromReferenceDto.backendConnectionId());
            fileInfo = objectStorageClient.getFileInformation(createFromReferenceDto.bucket(), createFromReferenceDto.fileKey());
            if (fileInfo == null) {
                throw new FileStoreItemNotFoundException(createFromReferenceDto.bucket(), createFromReferenceDto.fileKey());
            }
        }
        
        var persistenceHandler = new FileStoragePersistenceHandler(this.getOpenSearchService());

        // Check if there already exists a file storage item referencing to the file.
        var storedItems = persistenceHandler.loadFileStoreItems(0, 1, createFromReferenceDto.backendConnectionId(), createFromReferenceDto.bucket(), createFromReferenceDto.fileKey(), null, null);
        // The lookup passes no session, so a reference held by any user counts and blocks a second
        // item for the same bucket and key.
        if (!storedItems.isEmpty()) {
            throw new SystemException(
                BpcErrorCode.FILE_STORAGE_BAD_REQUEST,
                String.format("There already exists a file-storage item referring to the file in bucket '%s' and key '%s'", createFromReferenceDto.bucket(), createFromReferenceDto.fileKey())
            );
        }

        // Only the item id is generated; the object key stays the caller's existing key, unlike
        // createItem.
        var itemId = createUniqueItemId(persistenceHandler);
        var objectStoreReference = new ObjectStoreReference(
            createFromReferenceDto.backendConnectionId(),
            createFromReferenceDto.bucket(),
            createFromReferenceDto.fileKey()
        );

        // Cloud timestamps win when present; otherwise creation is now and modification equals
        // creation, so both dates are always set.
        var creationDate = fileInfo != null && fileInfo.creationDate() != null
            ? fileInfo.creationDate()
            : ZonedDateTime.now();
        var modificationDate = fileInfo != null && fileInfo.lastModified() != null
            ? fileInfo.lastModified()
            : creationDate;

        // Resolve filename, content type
        String filename;
        // An empty filename falls back to the whole object key, for example key "docs/a.pdf" gives
        // filename "docs/a.pdf".
        if (!StringUtil.isNullOrEmpty(createFromReferenceDto.filename())) {
            filename = createFromReferenceDto.filename();
        } else {
            filename = createFromReferenceDto.fileKey();
        }

        String contentType;
        // Order of precedence: the caller's content type, then the storage's type unless it is
        // empty or generic application/octet-stream, then a guess from the filename. For example a
        // .pdf file stored as octet-stream gets its type from the name lookup.
        if (!StringUtil.isNullOrEmpty(createFromReferenceDto.contentType())) {
            contentType = createFromReferenceDto.contentType();
        } else if (fileInfo != null && !StringUtil.isNullOrEmpty(fileInfo.contentType()) && !"application/octet-stream".equals(fileInfo.contentType())) {
            contentType = fileInfo.contentType();
        } else {
            contentType = ContentTypeUtil.getContentType(filename);
        }

        // Marked as checked with the cloud only when the object was actually inspected, so
        // unchecked items get synced on their first read or presign.
        var fileItem = FileStoreItem.withId(itemId)
            .withCreator(userSession.getLoginName())
            .withCreatorServiceId(createFromReferenceDto.creatorServiceId())
            .withCreationDate(creationDate)
            .withModificationDate(modificationDate)
            .withFilename(filename)
            .withContentType(contentType)
            .withFilesize(fileInfo != null ? fileInfo.size() : 0L)
            .withChecksumCrc32(fileInfo != null ? fileInfo.crc32() : null)
            .withReadRestriction(createFromReferenceDto.readRestriction())
            .withWriteRestriction(createFromReferenceDto.writeRestriction())
            .withObjectStoreReference(objectStoreReference)
            .withCheckedWithCloud(checkFile)
            .build();

        // Restriction checks run after all metadata is resolved and before anything is saved, so a
        // rejected request leaves no index entry behind.
        if (performUserRestrictionChecks) {
            validateFileRestrictionsOnCreate(fileItem, userSession);
        }

        // Persist Metadata to opensearch
        persistenceHandler.saveFileStoreItem(fileItem);
        
        return fileItem;
    }

    @Override
    public FileStoreItem updateFile(String itemId, UploadedFile file, UserSession userSession) throws SystemException {
        LOGGER.info("updateFile itemId={}, file={}, userSession=...", itemId, file.getFileName());
        var persistenceHandler = new FileStoragePersistenceHandler(this.getOpenSearchService());
        // Replaces the object under the item's existing bucket and key; the write check is always
        // enforced here, with no flag to switch it off.
        FileStoreItem storeItem = persistenceHandler.loadFileStoreItem(itemId);

        if (!storeItem.isWriteableBy(userSession)) {
            throw new FileStoreItemRightsException(itemId);
        }

        // Size and checksum are computed from the new upload before it is sent, so the metadata
        // describes the new bytes.
        FileSizeAndChecksum sizeAndChecksum = getFileSizeAndCrc32(file);

        var objectStoreReference = storeItem.getObjectStoreReference();
        var objectStoragePoolService = objectStorageClientPoolServiceTracker.getService();
        var objectStorageClient = objectStoragePoolService.getObjectStorageClient(objectStoreReference.backendConnectionId());
        // Upload comes before the metadata save, so a failed upload leaves the old metadata in
        // place.
        objectStorageClient.uploadFile(file, objectStoreReference.bucket(), objectStoreReference.fileKey(), file.getContentType().toString());

        // Builds a new item from the old one with the new filename, content type, size and
        // checksum; the reference and restrictions are carried over.
        FileStoreItem updatedFileItem = FileStoreItemFactory.createUpdatedFileItem(
                storeItem,
                file.getFileName(),
                file.getContentType().toString(),
                sizeAndChecksum.fileSize(),
                sizeAndChecksum.crc32()
        );

        persistenceHandler.saveFileStoreItem(updatedFileItem);
        return updatedFileItem;
    }

    @Override
    public FileStoreItem updateItemMetadata(String itemId, FileStoreItemPutDto fileStoreItemPutDto, UserSession userSession) throws SystemException {
        LOGGER.info("updateItemMetadata itemId={}, fileStoreItemPutDto={}, userSession=...", itemId, fileStoreItemPutDto);
        var persistenceHandler = new FileStoragePersistenceHandler(this.getOpenSearchService());
        FileStoreItem storeItem = persistenceHandler.loadFileStoreItem(itemId);

        // Only users who may write the item can change its metadata.
        if (!storeItem.isWriteableBy(userSession)) {
            throw new FileStoreItemRightsException(itemId);
        }

        // Only restrictions present in the request are checked, and the user must satisfy each new
        // one, which stops an update from locking the caller out.
        if (fileStoreItemPutDto.readRestriction != null) {
            validateFileRestriction(fileStoreItemPutDto.readRestriction, userSession, "The user does not fulfill updated Read Restrictions.");
        }
        if (fileStoreItemPutDto.writeRestriction != null) {
            validateFileRestriction(fileStoreItemPutDto.writeRestriction, userSession, "The user does not fulfill updated Write Restrictions.");
        }

        // The factory merges the request into the stored item; fields it does not set stay as they
        // were.
        var updatedFileItem = FileStoreItemFactory.createUpdatedFileItem(storeItem, fileStoreItemPutDto);
        persistenceHandler.saveFileStoreItem(updatedFileItem);
        return updatedFileItem;
    }

    @Override
    public void deleteItem(String itemId, UserSession userSession, boolean performUserRestrictionChecks, boolean skipCloudDelete) throws ServiceNotFoundException, OpenSearchRelatedException, OpenSearchIndexNotFoundException, FileStoreItemNotFoundException, FileStoreItemRightsException, FileStorageIndexPreparationException, ModuleNotFoundException, ModuleInstanceNotFoundException, FileStoreConnectionException {
        LOGGER.info("deleteItem itemId={}, userSession=...", itemId);
        var persistenceHandler = new FileStoragePersistenceHandler(this.getOpenSearchService());
        FileStoreItem storeItem = persistenceHandler.loadFileStoreItem(itemId);

        // The object is deleted before the index entry, so if the storage delete throws, the
        // metadata survives and the delete can be retried. With skipCloudDelete only the index
        // entry is removed and the object stays in storage.
        if (performUserRestrictionChecks && !storeItem.isDeletableBy(userSession)) {
            throw new FileStoreItemRightsException(itemId);
        }

        // Delete the file from the object storage
        if (!skipCloudDelete) {
            // Uses the item's own connection, bucket and key; for items created from a reference
            // this deletes the caller's original object.
            var objectStoreRef = storeItem.getObjectStoreReference();
            var objectStoragePoolService = objectStorageClientPoolServiceTracker.getService();
            var objectStorageClient = objectStoragePoolService.getObjectStorageClient(objectStoreRef.backendConnectionId());
            objectStorageClient.deleteFile(objectStoreRef.bucket(), objectStoreRef.fileKey());
        }

        // Delete metadata from opensearch
        persistenceHandler.deleteFileStoreItem(itemId);
    }

    @Override
    public FileStorageSyncResultDto synchronize(FileStorageSyncDto syncDto, UserSession userSession) throws SystemException {
        LOGGER.info("synchronize syncDto={}, userSession=...", syncDto);

        var backendConnectionId = syncDto.backendConnectionId();
        // A connection id is required because the object storage client and every new item's
        // reference depend on it.
        if (StringUtil.isNullOrEmpty(backendConnectionId)) {
            throw new SystemException(BpcErrorCode.FILE_STORAGE_BAD_REQUEST, "Missing field 'backendConnectionId'");
        }

        // Both restrictions are mandatory: a null restriction fails validation, and the user must
        // satisfy both before any bucket is scanned.
        validateFileRestriction(syncDto.readRestriction(), userSession, "The user needs read access for the synchronized files.");
        validateFileRestriction(syncDto.writeRestriction(), userSession, "The user needs write access for the synchronized files.");

        var objectStoragePoolService = objectStorageClientPoolServiceTracker.getService();
        var objectStorageClient = objectStoragePoolService.getObjectStorageClient(backendConnectionId);

        List<String> buckets;
        // A given bucket limits the sync to that bucket; otherwise every bucket the client can
        // list is processed.
        if (!StringUtil.isNullOrEmpty(syncDto.bucket())) {
            buckets = List.of(syncDto.bucket());
        } else {
            buckets = objectStorageClient.listBuckets();
        }

        long totalSynced = 0;
        Map<String, Long> bucketResults = new HashMap<>();

        // Each bucket gets its own entry in the result map, and the total is the sum. For example
        // buckets with 3 and 5 new items give a total of 8.
        for (String bucket : buckets) {
            var syncedInBucket = synchronizeBucket(objectStorageClient, backendConnectionId, bucket, syncDto, userSession);
            totalSynced += syncedInBucket;
            bucketResults.put(bucket, syncedInBucket);
        }

        return new FileStorageSyncResultDto(totalSynced, bucketResults);
    }

    /**
     * Pages through the bucket in key order and indexes every object that has no item yet; it
     * returns the number of items created.
     */
    private long synchronizeBucket(ObjectStorageClient objectStorageClient, String backendConnectionId, String bucket, FileStorageSyncDto syncDto, UserSession userSession) throws SystemException {
        LOGGER.info("synchronizeBucket backendConnectionId={}, bucket={}", backendConnectionId, bucket);
        var persistenceHandler = new FileStoragePersistenceHandler(this.getOpenSearchService());

        String startAfterKey = null;
        // Page size for listing. For example 2500 objects arrive as pages of 1000, 1000 and 500,
        // and the short third page ends the loop.
        int limit = 1000;

        long syncedCount = 0;

        while (true) {
            // Each page continues after the last key of the previous one; null starts at the
            // beginning of the bucket.
            List<ObjectStorageFileListingItem> listingItems = objectStorageClient.listBucketFilesWithInformation(bucket, startAfterKey, limit);
            if (listingItems == null || listingItems.isEmpty()) {
                break;
            }

            // Batch check: load existing file store items for all keys in this listing batch
            var fileKeys = listingItems.stream()
                .map(ObjectStorageFileListingItem::key)
                .toList();

            // A failure in one batch is logged and skipped rather than aborting the sync, and the
            // loop still moves on to the next page.
            try {
                // Load existing file store items for this batch of file keys
                List<String> existingKeys = persistenceHandler.findExistingFileKeys(backendConnectionId, bucket, fileKeys);
                // One lookup per page finds which keys are already indexed, instead of one query
                // per object.
                Set<String> existingKeysSet = new HashSet<>(existingKeys);

                // Filter to only create items for files that don't exist yet
                List<FileStoreItem> itemsToCreate = new ArrayList<>();
                
                for (ObjectStorageFileListingItem listingItem : listingItems) {
                    var fileKey = listingItem.key();
                    
                    // Existing items are left untouched, so running the sync again only adds
                    // objects that appeared since.
                    if (existingKeysSet.contains(fileKey)) {
                        // File already exists in store, skip it
                        continue;
                    }

                    // Create a new file store item from the cloud file information
                    var fileInfo = listingItem.information();
                    // The id comes straight from the generator without the existence lookup used
                    // by createUniqueItemId, to avoid one query per object.
                    var itemId = UUIDGenerator.randomUUID();
                    var creationDate = fileInfo != null && fileInfo.creationDate() != null ? fileInfo.creationDate() : ZonedDateTime.now();
                    var modificationDate = fileInfo != null && fileInfo.lastModified() != null ? fileInfo.lastModified() : creationDate;
                    
                    // Resolve content type
                    String contentType;
                    // Same content type rule as createItemFromReference minus the caller override:
                    // a specific storage type wins, otherwise the key decides.
                    if (fileInfo != null && !StringUtil.isNullOrEmpty(fileInfo.contentType()) && !"application/octet-stream".equals(fileInfo.contentType())) {
                        contentType = fileInfo.contentType();
                    } else {
                        contentType = ContentTypeUtil.getContentType(fileKey);
                    }
                    
                    var objectStoreReference = new ObjectStoreReference(backendConnectionId, bucket, fileKey);
                    
                    // The filename is the full object key and no creator service id is set; items
                    // are marked checked because their data came from the listing.
                    var fileItem = FileStoreItem.withId(itemId)
                        .withCreator(userSession.getLoginName())
                        .withCreationDate(creationDate)
                        .withModificationDate(modificationDate)
                        .withFilename(fileKey)
                        .withContentType(contentType)
                        .withFilesize(fileInfo != null ? fileInfo.size() : 0L)
                        .withChecksumCrc32(fileInfo != null ? fileInfo.crc32() : null)
                        .withReadRestriction(syncDto.readRestriction())
                        .withWriteRestriction(syncDto.writeRestriction())
                        .withObjectStoreReference(objectStoreReference)
                        .withCheckedWithCloud(true)
                        .build();
                    
                    itemsToCreate.add(fileItem);
                }

                // Batch insert all new items at once
                if (!itemsToCreate.isEmpty()) {
                    // One bulk save per page; the count grows only after the save succeeds, so a
                    // failed batch adds nothing to the result.
                    persistenceHandler.saveFileStoreItems(itemsToCreate);
                    syncedCount += itemsToCreate.size();
                }
            } catch (Exception e) {
                // Logs the bucket and the exception; the objects in this batch stay unindexed
                // until a later sync.
                LOGGER.error("Failed to synchronize batch in bucket: bucket={}", bucket, e);
            }

            // Taken from the listing rather than from created items, so paging advances even when
            // every key was skipped or the batch failed.
            startAfterKey = fileKeys.get(fileKeys.size() - 1);
            // Only a full page means there may be more files to list
            if (listingItems.size() != limit) {
                break;
            }
        }

        // Counts only newly created items, not objects that were already indexed.
        return syncedCount;
    }


    // HELPER METHODS /////////////////////////////////////////////////////////////////////////////

    private record FileSizeAndChecksum(
        long fileSize,
        String crc32)
    { }

    /**
     * Streams the upload in 8192-byte chunks, updating the CRC32 and byte count as it goes, so
     * large files are never held in memory.
     */
    private FileSizeAndChecksum getFileSizeAndCrc32(UploadedFile file) throws SystemException {
        CRC32 crc = new CRC32();
        // Read errors are turned into an internal-error SystemException carrying the IO message.
        byte[] buffer = new byte[8192]; // 8 KB Puffer
        long totalBytes = 0;

        try (var instream = file.getInputStream()) { 
            int bytesRead;
            while ((bytesRead = instream.read(buffer)) != -1) {
                crc.update(buffer, 0, bytesRead);
                totalBytes += bytesRead;
            }
        } catch (IOException e) {        
            throw new SystemException(
                BpcErrorCode.FILE_STORAGE_INTERNAL_ERROR,
                "Error while reading uploaded file: " + e.getMessage()
            );
        }

        // The checksum is eight lowercase hex digits with leading zeros; for example a CRC value
        // of 0x1a2b becomes "00001a2b".
        return new FileSizeAndChecksum(totalBytes, String.format("%08x", crc.getValue()));
    }

    /**
     * The creator must satisfy both restrictions on the new item, so nobody can create a file they
     * could not read or write afterwards.
     */
    private void validateFileRestrictionsOnCreate(FileStoreItem fileStoreItem, UserSession userSession) throws SystemException {
        validateFileRestriction(fileStoreItem.getReadRestriction(), userSession, "The user needs read access on the file they create.");
        validateFileRestriction(fileStoreItem.getWriteRestriction(), userSession, "The user needs write access on the file they create.");
    }

    private void validateFileRestriction(ItemRestriction itemRestriction, UserSession userSession, String message) throws SystemException {
        // A missing, invalid or unmet restriction all raise the same bad-request error with the
        // given message.
        if (itemRestriction == null || !itemRestriction.isValid() || !itemRestriction.hasAccess(userSession)) {
            throw new SystemException(
                BpcErrorCode.FILE_STORAGE_BAD_REQUEST,
                message
            );
        }
    }

    /**
     * Tries up to five random ids and returns the first one whose lookup throws not-found; after
     * five attempts it throws with the last id tried.
     */
    private String createUniqueItemId(FileStoragePersistenceHandler persistenceHandler) throws FileStoreItemExistsException, OpenSearchIndexNotFoundException, OpenSearchRelatedException, FileStorageIndexPreparationException {
        final int RETRIES = 5;
        String itemId = null;
        for (int i=0; i < RETRIES; i++) {
            itemId = UUIDGenerator.randomUUID();

            try {
                // Not-found is signalled by exception, so the catch below is the success path and
                // a normal return means the id is taken.
                var existingStoreItem = persistenceHandler.loadFileStoreItem(itemId);

                if (existingStoreItem != null) {
                    LOGGER.warn("randomUUID() collision: file with id '{}' already exists.", itemId);
                }
                
            } catch (FileStoreItemNotFoundException ex) {
                // ok
                return itemId;
            }
        }

        LOGGER.error("Failed to generate a UUID which is not an id of an existing file.");
        throw new FileStoreItemExistsException(itemId);
    }

    /**
     * Loads the item, enforces read access, then reads the per-connection setting, so the answer
     * depends on the item's backend connection and not on the item itself.
     */
    private boolean isDownloadThroughBpcSet(FileStoragePersistenceHandler persistenceHandler, String itemId, UserSession userSession) throws OpenSearchIndexNotFoundException, OpenSearchRelatedException, FileStorageIndexPreparationException, FileStoreItemNotFoundException, ModuleNotFoundException, ModuleInstanceNotFoundException, ServiceNotFoundException, FileStoreItemRightsException {

        FileStoreItem storeItem = persistenceHandler.loadFileStoreItem(itemId);
        
        if (!storeItem.isReadableBy(userSession)) {
            throw new FileStoreItemRightsException(itemId);
        }

        var objectStoreReference = storeItem.getObjectStoreReference();
        // Reads the connection configuration through the module manager tracker, keyed by the
        // connection id stored on the item.
        var storageConnectionConfig = FileStorageHelper.getFileStorageConnectionConfig(moduleManagerTracker, objectStoreReference.backendConnectionId());
        return storageConnectionConfig.isDownloadThroughBpcEnabled();
    }

    private URL getPresignedDownloadUrl(FileStoragePersistenceHandler persistenceHandler, String itemId, boolean isInline, UserSession userSession) throws OpenSearchIndexNotFoundException, OpenSearchRelatedException, FileStorageIndexPreparationException, FileStoreItemNotFoundException, ServiceNotFoundException, FileStoreItemRightsException, ModuleNotFoundException, ModuleInstanceNotFoundException, FileStoreConnectionException, StoreItemJsonException {

        // Loads fresh metadata and rechecks read access even when a caller already checked,
        // because this method is also reached directly from the public overload.
        FileStoreItem storeItem = persistenceHandler.loadFileStoreItem(itemId);

        if (!storeItem.isReadableBy(userSession)) {
            throw new FileStoreItemRightsException(itemId);
        }

        var objectStoreReference = storeItem.getObjectStoreReference();

        var objectStoragePoolService = objectStorageClientPoolServiceTracker.getService();
        // This one client is used both for the metadata sync and for presigning, so both talk to
        // the same connection.
        var objectStorageClient = objectStoragePoolService.getObjectStorageClient(objectStoreReference.backendConnectionId());

        // Update metadata, if necessary before downloading
        if (!storeItem.isCheckedWithCloud()) {
            // A synced item replaces the local copy so the presign uses current metadata; a null
            // result keeps the old item and presigning still proceeds.
            var updatedStoreItem = syncMetadataWithCloudFile(persistenceHandler, objectStorageClient, storeItem);
            if (updatedStoreItem != null) {
                storeItem = updatedStoreItem;
            }
        }

        // Presign URL
        return objectStorageClient.getPresignedDownloadURL(storeItem, isInline, PRESIGN_URL_VALIDITY_MINUTES);
    }

    /**
     * The default bucket is read from the connection configuration and may be empty, which callers
     * treat as no bucket at all.
     */
    private String getDefaultBucket(String backendConnectionId) throws ModuleNotFoundException, ModuleInstanceNotFoundException, ServiceNotFoundException {
        var storageConnectionConfig = FileStorageHelper.getFileStorageConnectionConfig(moduleManagerTracker, backendConnectionId);
        return storageConnectionConfig.getDefaultBucket();
    }

    /**
     * Synchronizes the metadata of a file store item with the actual file in the object storage.
     *
     * This method retrieves the file information from the object storage client and updates the file store item with the latest metadata.
     * Updates the file storage item and sets checkedWithCloud to true.
     *
     * @param persistenceHandler                the file storage persistence handler for saving the updated file item
     * @param storeItem                         the file store item to be updated
     * @throws OpenSearchIndexNotFoundException if the OpenSearch index is not found
     * @throws StoreItemJsonException           if there is an error serializing the file item to JSON
     * @throws OpenSearchRelatedException       if there is an error related to OpenSearch operations
     * @throws FileStorageIndexPreparationException if there is an error preparing the file storage index
     */
    private FileStoreItem syncMetadataWithCloudFile(FileStoragePersistenceHandler persistenceHandler, FileStoreItem storeItem) throws OpenSearchIndexNotFoundException, StoreItemJsonException, OpenSearchRelatedException, FileStorageIndexPreparationException, ServiceNotFoundException, ModuleNotFoundException, ModuleInstanceNotFoundException, FileStoreConnectionException {
        // Resolves the client from the item's own backend connection before delegating to the
        // overload that does the work.
        var objectStoragePoolService = objectStorageClientPoolServiceTracker.getService();
        var objectStorageClient = objectStoragePoolService.getObjectStorageClient(storeItem.getObjectStoreReference().backendConnectionId());

        return syncMetadataWithCloudFile(persistenceHandler, objectStorageClient, storeItem);
    }

    /**
     * Synchronizes the metadata of a file store item with the actual file in the object storage.
     *
     * This method retrieves the file information from the object storage client and updates the file store item with the latest metadata.
     * Updates the file storage item and sets checkedWithCloud to true.
     * 
     * @param persistenceHandler                the file storage persistence handler for saving the updated file item
     * @param objectStorageClient               the object storage client used to retrieve file information
     * @param storeItem                         the file store item to be updated
     * @throws OpenSearchIndexNotFoundException if the OpenSearch index is not found
     * @throws StoreItemJsonException           if there is an error serializing the file item to JSON
     * @throws OpenSearchRelatedException       if there is an error related to OpenSearch operations
     * @throws FileStorageIndexPreparationException if there is an error preparing the file storage index
     */
    private FileStoreItem syncMetadataWithCloudFile(FileStoragePersistenceHandler persistenceHandler, ObjectStorageClient objectStorageClient, FileStoreItem storeItem) throws OpenSearchIndexNotFoundException, StoreItemJsonException, OpenSearchRelatedException, FileStorageIndexPreparationException {
        var objectStoreReference = storeItem.getObjectStoreReference();

        ObjectStorageFileInformation fileInfo;
        try {
            // Only connection errors are caught here; index errors while saving below still reach
            // the caller.
            fileInfo = objectStorageClient.getFileInformation(objectStoreReference.bucket(), objectStoreReference.fileKey());
        } catch (FileStoreConnectionException e) {
            // ignore
            LOGGER.warn("Could not get file information from cloud storage to sync file info: {}", e.getMessage());
            // A null return tells callers to keep using the stored item unchanged.
            return null;
        }

        // Check if file exists in object storage
        if (fileInfo == null) {
            LOGGER.info("Could not get file information from cloud storage to sync file info: File is not yet uploaded.");
            // A missing object is not an error here: the item stays unchecked and will be tried
            // again on its next read or presign.
            return null;
        }

        // Update storeItem with fileInfo
        var updatedStoreItem = FileStoreItemFactory.createUpdatedFileItemWithCloudFileInformation(storeItem, fileInfo);
        // The updated item is written back, so the checked state persists and later reads skip
        // this cloud call.
        persistenceHandler.saveFileStoreItem(updatedStoreItem);

        return updatedStoreItem;
    }

}
