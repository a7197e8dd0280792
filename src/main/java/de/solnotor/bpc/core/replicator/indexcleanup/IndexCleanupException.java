/*
 * Unchecked exception thrown when the OpenSearch service lookup or a cleanup task fails.
 */
package de.solnotor.bpc.core.replicator.indexcleanup;

public class IndexCleanupException extends RuntimeException {
    public IndexCleanupException(String message) {
        super(message);
    }
    public IndexCleanupException(String message, Throwable cause) {
        super(message, cause);
    }
}
