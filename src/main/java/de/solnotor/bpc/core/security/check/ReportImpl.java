/*
 * Immutable report that pairs a list of check results with an overall score supplied by the
 * caller.
 */
package de.solnotor.bpc.core.security.check;

import de.solnotor.bpc.api.security.CheckResult;
import de.solnotor.bpc.api.security.Report;

import java.util.List;

public class ReportImpl implements Report {

    private final List<CheckResult> checkResults;
    private final double score;

    public ReportImpl(List<CheckResult> checkResults, double score) {
        // Copied so that later changes to the caller's list do not affect the report. List.copyOf
        // throws on a null list or null elements.
        this.checkResults = List.copyOf(checkResults);
        this.score = score;
    }

    @Override
    public List<CheckResult> getCheckResults() {
        return checkResults;
    }

    @Override
    public double getScore() {
        return score;
    }
}
