/*
 * Holds one file part of a multipart request. The constructor takes the part's name and media type
 * and copies its bytes into a temporary file; after that the part itself is not read again. Every
 * getInputStream opens that file anew, so the content can be read any number of times until
 * cleanUp deletes it.
 */
package de.solnotor.bpc.core.multipart;

import de.solnotor.bpc.api.multipart.UploadedFile;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;

import javax.ws.rs.core.MediaType;

import org.apache.cxf.jaxrs.ext.multipart.Attachment;
import org.apache.cxf.jaxrs.ext.multipart.ContentDisposition;

/**
 * A file part of a multipart request, copied into a temporary file so that it can be read more
 * than once; {@link #cleanUp()} deletes that file.
 */
public class UploadedFileImpl implements UploadedFile {

    private final String fileName;
    private final MediaType contentType;
    private final Path tempFile;

    public UploadedFileImpl(Attachment attachment) throws IOException {
        ContentDisposition disposition = attachment.getContentDisposition();
        // A missing disposition or filename leaves the name null. Example of the re-decoding
        // below: é sent as the UTF-8 bytes C3 A9 arrives as Ã©; encoding that back to ISO-8859-1
        // restores C3 A9, which decode to é.
        String name = disposition == null ? null : disposition.getFilename();
        // CXF reads the part's headers as ISO-8859-1: a plain filename, sent as UTF-8, is decoded
        // again; one from filename*=UTF-8''... is decoded already.
        this.fileName = name == null || disposition.getParameter("filename*") != null ? name
                : new String(name.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8);
        // A part without a content type is treated as application/octet-stream, so getContentType
        // never returns null.
        this.contentType = attachment.getContentType() == null ? MediaType.APPLICATION_OCTET_STREAM_TYPE
                : attachment.getContentType();
        this.tempFile = Files.createTempFile("bpc-upload-", ".tmp");
        try (InputStream in = attachment.getDataHandler().getInputStream()) {
            // REPLACE_EXISTING is needed because createTempFile has already made the empty file;
            // without it the copy would fail with FileAlreadyExistsException.
            Files.copy(in, tempFile, StandardCopyOption.REPLACE_EXISTING);
        }
    }

    @Override
    public String getFileName() {
        return fileName;
    }

    @Override
    public MediaType getContentType() {
        return contentType;
    }

    @Override
    public InputStream getInputStream() throws IOException {
        // Each call opens a new stream that the caller must close. After cleanUp this throws,
        // because the file is gone.
        return Files.newInputStream(tempFile);
    }

    @Override
    public long getSize() {
        try {
            // -1 stands for a file whose size can't be read, for example after cleanUp.
            return Files.size(tempFile);
        } catch (IOException ex) {
            return -1;
        }
    }

    public void cleanUp() throws IOException {
        // deleteIfExists makes a second call harmless.
        Files.deleteIfExists(tempFile);
    }
}
