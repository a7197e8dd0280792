/*
 * Declares a start and a stop for a background check.
 */
package de.solnotor.bpc.api;

/**
 * Something that checks for work on its own thread once started.
 */
public interface Checker {

    void startChecker();

    void stopChecker();
}
