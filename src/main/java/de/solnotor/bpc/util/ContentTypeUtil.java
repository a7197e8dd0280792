/*
 * Looks up a MIME type for a filename through the JDK's URLConnection extension table.
 */
package de.solnotor.bpc.util;

import java.net.URLConnection;

public final class ContentTypeUtil {

    private ContentTypeUtil() {
    }

    /**
     * The MIME type that the filename's extension stands for, else application/octet-stream.
     */
    public static String getContentType(String filename) {
        // A null filename skips the lookup and falls back like an unknown extension.
        String contentType = filename == null ? null : URLConnection.guessContentTypeFromName(filename);
        return contentType == null ? "application/octet-stream" : contentType;
    }
}
