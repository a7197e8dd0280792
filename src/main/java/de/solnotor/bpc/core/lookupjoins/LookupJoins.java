package de.solnotor.bpc.core.lookupjoins;

/**
 * The lookup joins of a replication job, handed to the conversion of its rows; none are
 * configured here.
 */
public class LookupJoins {
}
