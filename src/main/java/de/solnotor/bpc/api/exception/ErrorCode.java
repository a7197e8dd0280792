package de.solnotor.bpc.api.exception;

/**
 * The error code type shared by {@link BpcErrorCode} and the core's error codes.
 */
public interface ErrorCode {

    String name();
}
