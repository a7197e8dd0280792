package de.solnotor.bpc.core.utils;

/**
 * A REST client could not be built.
 */
public class RestWebServiceClientInitException extends Exception {
}
