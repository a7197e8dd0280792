package de.solnotor.bpc.core.multipart;

import de.solnotor.bpc.api.multipart.UploadedFile;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;

import javax.ws.rs.core.MediaType;

import org.apache.cxf.jaxrs.ext.multipart.Attachment;

/**
 * A file part of a multipart request, copied into a temporary file so that it can be read more
 * than once; {@link #cleanUp()} deletes that file.
 */
public class UploadedFileImpl implements UploadedFile {

    private final String fileName;
    private final MediaType contentType;
    private final Path tempFile;

    public UploadedFileImpl(Attachment attachment) throws IOException {
        this.fileName = attachment.getContentDisposition() == null ? null
                : attachment.getContentDisposition().getFilename();
        this.contentType = attachment.getContentType() == null ? MediaType.APPLICATION_OCTET_STREAM_TYPE
                : attachment.getContentType();
        this.tempFile = Files.createTempFile("bpc-upload-", ".tmp");
        try (InputStream in = attachment.getDataHandler().getInputStream()) {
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
        return Files.newInputStream(tempFile);
    }

    @Override
    public long getSize() {
        try {
            return Files.size(tempFile);
        } catch (IOException ex) {
            return -1;
        }
    }

    public void cleanUp() throws IOException {
        Files.deleteIfExists(tempFile);
    }
}
