/*
 * Common type of the user and the administrator status; the server name is all they share here.
 */
package de.solnotor.bpc.api.response;

/**
 * The status of this server as it is shown to a user or, with more detail, to an administrator.
 */
public interface BpcStatus {

    String getBpcName();
}
