/*
 * Holds one file's metadata and its storage reference. It is built only through withId and the
 * Builder and is turned into the index document by asJsonString. Jackson serialises the getters,
 * with the two dates in ISO offset form. The access checks delegate to the read and write
 * restrictions, and deleting needs write access. There are no setters, so once built the item
 * changes only through the builder that made it.
 */
package de.solnotor.bpc.api.filestorage;

import de.solnotor.bpc.api.ItemRestriction;
import de.solnotor.bpc.api.auth.UserSession;
import de.solnotor.bpc.api.storage.exception.StoreItemJsonException;

import java.io.IOException;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonSerializer;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializerProvider;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;

/**
 * A file of the file storage: its metadata, where its content lies and who may read and change it.
 */
public class FileStoreItem {

    /**
     * One mapper serves all items. isReadableBy and its kin take an argument, so Jackson does not
     * treat them as properties.
     */
    private static final ObjectMapper OBJECT_MAPPER = new ObjectMapper();

    private String id;
    private String filename;
    private String contentType;
    private String checksumCrc32;
    /**
     * Stays zero until set, since a long field defaults to 0.
     */
    private long filesize;
    private ZonedDateTime creationDate;
    private ZonedDateTime modificationDate;
    private String creator;
    private String creatorServiceId;
    private ObjectStoreReference objectStoreReference;
    private ItemRestriction readRestriction;
    private ItemRestriction writeRestriction;
    /**
     * Starts as true, so an item built without withCheckedWithCloud counts as checked.
     */
    private boolean checkedWithCloud = true;

    /**
     * Private so that items come only from withId; the builder sets the fields directly.
     */
    private FileStoreItem() {
    }

    public static Builder withId(String id) {
        return new Builder(id);
    }

    public String getId() {
        return id;
    }

    public String getFilename() {
        return filename;
    }

    public String getContentType() {
        return contentType;
    }

    public String getChecksumCrc32() {
        return checksumCrc32;
    }

    public long getFilesize() {
        return filesize;
    }

    @JsonSerialize(using = IsoDateSerializer.class)
    public ZonedDateTime getCreationDate() {
        return creationDate;
    }

    @JsonSerialize(using = IsoDateSerializer.class)
    public ZonedDateTime getModificationDate() {
        return modificationDate;
    }

    public String getCreator() {
        return creator;
    }

    public String getCreatorServiceId() {
        return creatorServiceId;
    }

    public ObjectStoreReference getObjectStoreReference() {
        return objectStoreReference;
    }

    public ItemRestriction getReadRestriction() {
        return readRestriction;
    }

    public ItemRestriction getWriteRestriction() {
        return writeRestriction;
    }

    public boolean isCheckedWithCloud() {
        return checkedWithCloud;
    }

    public boolean isReadableBy(UserSession userSession) {
        // A null restriction means no access rather than open access; otherwise the restriction
        // decides for the session.
        return readRestriction != null && readRestriction.hasAccess(userSession);
    }

    public boolean isWriteableBy(UserSession userSession) {
        return writeRestriction != null && writeRestriction.hasAccess(userSession);
    }

    public boolean isDeletableBy(UserSession userSession) {
        // Deleting is allowed exactly when writing is.
        return isWriteableBy(userSession);
    }

    /**
     * The item as it is stored in the index.
     */
    public String asJsonString() throws StoreItemJsonException {
        try {
            // Serialises through the getters, so null fields appear as JSON null and set dates go
            // through IsoDateSerializer.
            return OBJECT_MAPPER.writeValueAsString(this);
        } catch (JsonProcessingException ex) {
            // Wraps the Jackson error so that callers handle only StoreItemJsonException.
            throw new StoreItemJsonException(ex);
        }
    }

    /**
     * Writes a date in ISO offset form, such as {@code 2024-01-02T03:04:05.123+01:00}.
     */
    public static class IsoDateSerializer extends JsonSerializer<ZonedDateTime> {
        @Override
        public void serialize(ZonedDateTime value, JsonGenerator generator, SerializerProvider provider) throws IOException {
            // Only the offset is printed, so a zone id such as Europe/Berlin is lost and the value
            // reads back with a fixed offset.
            generator.writeString(value.format(DateTimeFormatter.ISO_OFFSET_DATE_TIME));
        }
    }

    /**
     * Builds an item; each method changes this builder and returns it.
     */
    public static class Builder {

        /**
         * One item per builder: every with method writes into it, and build hands out this same
         * object.
         */
        private final FileStoreItem item = new FileStoreItem();

        private Builder(String id) {
            // The id is the only value set at creation; every other field keeps its default until
            // a with method sets it.
            item.id = id;
        }

        public Builder withFilename(String filename) {
            item.filename = filename;
            return this;
        }

        public Builder withContentType(String contentType) {
            item.contentType = contentType;
            return this;
        }

        public Builder withChecksumCrc32(String checksumCrc32) {
            item.checksumCrc32 = checksumCrc32;
            return this;
        }

        public Builder withFilesize(long filesize) {
            item.filesize = filesize;
            return this;
        }

        public Builder withCreationDate(ZonedDateTime creationDate) {
            item.creationDate = creationDate;
            return this;
        }

        public Builder withModificationDate(ZonedDateTime modificationDate) {
            item.modificationDate = modificationDate;
            return this;
        }

        public Builder withCreator(String creator) {
            item.creator = creator;
            return this;
        }

        public Builder withCreatorServiceId(String creatorServiceId) {
            item.creatorServiceId = creatorServiceId;
            return this;
        }

        public Builder withObjectStoreReference(ObjectStoreReference objectStoreReference) {
            item.objectStoreReference = objectStoreReference;
            return this;
        }

        public Builder withReadRestriction(ItemRestriction readRestriction) {
            item.readRestriction = readRestriction;
            return this;
        }

        public Builder withWriteRestriction(ItemRestriction writeRestriction) {
            item.writeRestriction = writeRestriction;
            return this;
        }

        public Builder withCheckedWithCloud(boolean checkedWithCloud) {
            item.checkedWithCloud = checkedWithCloud;
            return this;
        }

        public FileStoreItem build() {
            // Makes no copy and no checks: fields never set stay null or at their defaults, and
            // later with calls on this builder still change the returned item.
            return item;
        }
    }
}
