/*
 * Lets enums of different modules serve as error codes; every enum already supplies name.
 */
package de.solnotor.bpc.api.exception;

/**
 * The error code type shared by {@link BpcErrorCode} and the core's error codes.
 */
public interface ErrorCode {

    String name();

    /**
     * The HTTP status that an error response for this code carries.
     */
    int getHttpStatus();
}
