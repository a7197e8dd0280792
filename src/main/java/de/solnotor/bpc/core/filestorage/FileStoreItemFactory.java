/*
 * Turns a stored file record's key/value source map into a FileStoreItem, and derives new
 * FileStoreItem values from an existing one. Every result is built afresh through FileStoreItem's
 * builder instead of being changed in place. create reads the top-level keys named in Field and
 * hands nested maps to ObjectStoreReferenceFactory and ItemRestrictionFactory. The three update
 * methods copy the existing item's fields and then replace a chosen subset: editable metadata from
 * a put request, caller-supplied content details, or details reported by the object store. All
 * methods are static and share no state.
 */
package de.solnotor.bpc.core.filestorage;

import de.solnotor.bpc.api.filestorage.FileStoreItem;
import de.solnotor.bpc.api.filestorage.FileStoreItemPutDto;
import de.solnotor.bpc.api.filestorage.ObjectStorageFileInformation;
import de.solnotor.bpc.api.filestorage.ObjectStoreReference;
import de.solnotor.bpc.core.ItemRestrictionFactory;
import de.solnotor.bpc.util.MapUtil;
import de.solnotor.bpc.util.StringUtil;

import java.time.ZonedDateTime;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

public class FileStoreItemFactory {

    /**
     * Keys looked up in the source map by create; each constant is the exact key string, so
     * renaming one changes which stored value is read.
     */
    static final class Field{
        static final String Filename = "filename";
        static final String ContentType = "contentType";
        static final String ChecksumCrc32 = "checksumCrc32";
        static final String Filesize = "filesize";
        static final String CreationDate = "creationDate";
        static final String ModificationDate = "modificationDate";
        static final String Creator = "creator";
        static final String CreatorServiceId = "creatorServiceId";
        static final String ObjectStoreReference = "objectStoreReference";
        static final String ReadRestriction = "readRestriction";
        static final String WriteRestriction = "writeRestriction";
        static final String CheckedWithCloud = "checkedWithCloud";
    }

    private FileStoreItemFactory() {
    }

    /**
     * Builds an item from an id and a source map, which must not be null because get is called on
     * it directly. Each MapUtil lookup passes its own fallback: null for text fields, 0 for
     * filesize and true for checkedWithCloud.
     */
    public static FileStoreItem create(String id, Map<String, Object> openSearchSource) {
        ZonedDateTime creationDate = null;
        var creationDateEntry = openSearchSource.get(Field.CreationDate);
        // A date is parsed only when it is stored as a String; an absent key or any other type
        // leaves the date null. The text must be in the ISO form that ZonedDateTime.parse accepts,
        // with an offset or zone, or DateTimeParseException is thrown.
        if (creationDateEntry instanceof String strCreationDate){
            creationDate = ZonedDateTime.parse(strCreationDate);
        }
        ZonedDateTime modificationDate = null;
        var modificationDateEntry = openSearchSource.get(Field.ModificationDate);
        if (modificationDateEntry instanceof String strModificationDate){
            modificationDate = ZonedDateTime.parse(strModificationDate);
        }

        // The nested maps for objectStoreReference and the two restrictions are looked up with a
        // null fallback; ObjectStoreReferenceFactory.create turns a null map into a null
        // reference.
        return FileStoreItem.withId(id)
                .withFilename(MapUtil.getValueAsString(openSearchSource, Field.Filename, null))
                .withContentType(MapUtil.getValueAsString(openSearchSource, Field.ContentType, null))
                .withChecksumCrc32(MapUtil.getValueAsString(openSearchSource, Field.ChecksumCrc32, null))
                .withFilesize(MapUtil.getValueAsLong(openSearchSource, Field.Filesize, 0L))
                .withCreationDate(creationDate)
                .withModificationDate(modificationDate)
                .withCreator(MapUtil.getValueAsString(openSearchSource, Field.Creator, null))
                .withCreatorServiceId(MapUtil.getValueAsString(openSearchSource, Field.CreatorServiceId, null))
                .withObjectStoreReference(ObjectStoreReferenceFactory.create(MapUtil.getValueAsMap(openSearchSource, Field.ObjectStoreReference, null)))
                .withReadRestriction(ItemRestrictionFactory.create(MapUtil.getValueAsMap(openSearchSource, Field.ReadRestriction, null)))
                .withWriteRestriction(ItemRestrictionFactory.create(MapUtil.getValueAsMap(openSearchSource, Field.WriteRestriction, null)))
                .withCheckedWithCloud(MapUtil.getValueAsBoolean(openSearchSource, Field.CheckedWithCloud, true))
                .build();
    }

    /**
     * Applies a put request's editable fields: filename, read restriction and write restriction. A
     * null putDto returns the same item instance without refreshing its modification date.
     * Otherwise every other field is copied, and modificationDate becomes the current time in the
     * system default zone.
     */
    public static FileStoreItem createUpdatedFileItem(@NotNull FileStoreItem fileStoreItem, FileStoreItemPutDto putDto){
        if (putDto == null){
            return fileStoreItem;
        }

        var builder = FileStoreItem.withId(fileStoreItem.getId())
                .withFilesize(fileStoreItem.getFilesize())
                .withContentType(fileStoreItem.getContentType())
                .withChecksumCrc32(fileStoreItem.getChecksumCrc32())
                .withCreationDate(fileStoreItem.getCreationDate())
                .withModificationDate(ZonedDateTime.now())
                .withCreator(fileStoreItem.getCreator())
                .withCreatorServiceId(fileStoreItem.getCreatorServiceId())
                .withObjectStoreReference(fileStoreItem.getObjectStoreReference())
                .withCheckedWithCloud(fileStoreItem.isCheckedWithCloud());

        // A null or empty filename keeps the old one, so a request cannot clear the filename; a
        // null restriction likewise keeps the existing one. Example: a filename of "" with a new
        // read restriction yields the old filename, the new read restriction and the old write
        // restriction.
        builder = StringUtil.isNullOrEmpty(putDto.filename) ? builder.withFilename(fileStoreItem.getFilename()) : builder.withFilename(putDto.filename);
        builder = putDto.readRestriction == null ? builder.withReadRestriction(fileStoreItem.getReadRestriction()) : builder.withReadRestriction(putDto.readRestriction);
        builder = putDto.writeRestriction == null ? builder.withWriteRestriction(fileStoreItem.getWriteRestriction()) : builder.withWriteRestriction(putDto.writeRestriction);

        return builder.build();
    }

    /**
     * Records new content details. Filename, content type, size and checksum come from the
     * arguments, and modificationDate is set to now. Identity, creation data, object store
     * reference and restrictions are copied from the old item. checkedWithCloud is set to true
     * whatever the old item held.
     */
    public static FileStoreItem createUpdatedFileItem(@NotNull FileStoreItem fileStoreItem, String filename, String contentType, long fileSize, String crc32){
        var builder = FileStoreItem.withId(fileStoreItem.getId())
                .withCreationDate(fileStoreItem.getCreationDate())
                .withCreator(fileStoreItem.getCreator())
                .withCreatorServiceId(fileStoreItem.getCreatorServiceId())
                .withObjectStoreReference(fileStoreItem.getObjectStoreReference())
                .withReadRestriction(fileStoreItem.getReadRestriction())
                .withWriteRestriction(fileStoreItem.getWriteRestriction())
                .withCheckedWithCloud(true);
        builder
                .withFilename(filename)
                .withContentType(contentType)
                .withModificationDate(ZonedDateTime.now())
                .withFilesize(fileSize)
                .withChecksumCrc32(crc32);
        return builder.build();
    }

    /**
     * Merges details reported by the object store into a copy of the item and marks the copy
     * checkedWithCloud.
     */
    public static FileStoreItem createUpdatedFileItemWithCloudFileInformation(@NotNull FileStoreItem fileStoreItem,
                                                                              @NotNull ObjectStorageFileInformation cloudFileInformation){
        var builder = FileStoreItem.withId(fileStoreItem.getId())
                .withFilename(fileStoreItem.getFilename())
                .withContentType(fileStoreItem.getContentType())
                .withCreationDate(fileStoreItem.getCreationDate())
                .withModificationDate(fileStoreItem.getModificationDate())
                .withFilesize(fileStoreItem.getFilesize())
                .withChecksumCrc32(fileStoreItem.getChecksumCrc32())
                .withCreator(fileStoreItem.getCreator())
                .withCreatorServiceId(fileStoreItem.getCreatorServiceId())
                .withObjectStoreReference(fileStoreItem.getObjectStoreReference())
                .withReadRestriction(fileStoreItem.getReadRestriction())
                .withWriteRestriction(fileStoreItem.getWriteRestriction())
                .withCheckedWithCloud(true);

        // The store's size is passed unconditionally, even 0. Checksum, content type and both
        // dates replace the copied values only when the store reports a non-empty string or a
        // non-null date. Example: size 2048, an empty crc32 and a null lastModified give size
        // 2048, with the old checksum and old modification date kept.
        builder.withFilesize(cloudFileInformation.size());
        if (!StringUtil.isNullOrEmpty(cloudFileInformation.crc32())){
            builder.withChecksumCrc32(cloudFileInformation.crc32());
        }
        if (!StringUtil.isNullOrEmpty(cloudFileInformation.contentType())){
            builder.withContentType(cloudFileInformation.contentType());
        }
        if (cloudFileInformation.creationDate() != null){
            builder.withCreationDate(cloudFileInformation.creationDate());
        }
        if (cloudFileInformation.lastModified() != null){
            builder.withModificationDate(cloudFileInformation.lastModified());
        }


        return builder.build();
    }

    /**
     * Converts the nested objectStoreReference map into an ObjectStoreReference; each of the three
     * parts falls back to null when its key is missing.
     */
    private static class ObjectStoreReferenceFactory{

        static final class Field{
            static final String FileStorageBackendConnectionId = "backendConnectionId";
            static final String Bucket = "bucket";
            static final String FileKey = "fileKey";
        }

        public static ObjectStoreReference create(Map<String, Object> source){
            // A null map yields a null reference, not a reference with three null parts.
            if (source == null){
                return null;
            }

            var connectionId = MapUtil.getValueAsString(source, Field.FileStorageBackendConnectionId, null);
            var bucket = MapUtil.getValueAsString(source, Field.Bucket, null);
            var fileKey = MapUtil.getValueAsString(source, Field.FileKey, null);

            return new ObjectStoreReference(connectionId, bucket, fileKey);
        }

    }
}
