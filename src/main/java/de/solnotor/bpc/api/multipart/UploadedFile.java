/*
 * Exposes an uploaded part's name, media type, size and content; each stream it opens belongs to
 * the caller, who closes it.
 */
package de.solnotor.bpc.api.multipart;

import java.io.IOException;
import java.io.InputStream;

import javax.ws.rs.core.MediaType;

/**
 * A file of a multipart request; its content can be read more than once.
 */
public interface UploadedFile {

    String getFileName();

    MediaType getContentType();

    /**
     * A new stream over the whole content.
     */
    InputStream getInputStream() throws IOException;

    long getSize();
}
