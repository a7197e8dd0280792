/*
 * Immutable record of one comparison, created once with both counts and the bounds of the window
 * they were taken over.
 */
package de.solnotor.bpc.core.replicator.consistency;

import java.util.Date;

/**
 * The number of rows of the source and of documents of the target in the same range of
 * last-update values; both agree when the numbers are equal.
 */
public class ConsistencyCheckResult {

    /**
     * The window bounds are only used by toString; no getter exposes them.
     */
    private final Date fromDate;
    private final Date toDate;
    private final long sourceCount;
    private final long targetCount;

    public ConsistencyCheckResult(Date fromDate, Date toDate, long sourceCount, long targetCount) {
        this.fromDate = fromDate;
        this.toDate = toDate;
        this.sourceCount = sourceCount;
        this.targetCount = targetCount;
    }

    /**
     * Compares the two counts only; for example, 120 rows and 118 documents give false. Which
     * records differ is not recorded.
     */
    public boolean areSourceAndTargetConsistent() {
        return sourceCount == targetCount;
    }

    public long getSourceCount() {
        return sourceCount;
    }

    public long getTargetCount() {
        return targetCount;
    }

    @Override
    public String toString() {
        return "ConsistencyCheckResult{fromDate=" + fromDate + ", toDate=" + toDate + ", sourceCount=" + sourceCount + ", targetCount=" + targetCount + "}";
    }
}
