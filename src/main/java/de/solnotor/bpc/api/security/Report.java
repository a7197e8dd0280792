/*
 * Read side of the security check results, as handed out by CheckResultReportService.
 */
package de.solnotor.bpc.api.security;

import java.util.List;

/**
 * The check results that are not ignored, and the share of the maximum score that they reach.
 */
public interface Report {

    List<CheckResult> getCheckResults();

    double getScore();
}
