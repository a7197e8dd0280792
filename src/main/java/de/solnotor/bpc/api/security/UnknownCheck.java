/*
 * Stands in for a check id that no registered check has, so results of a missing check still have
 * a Check to ask. A maximum of 0 and ignoring every result keep such results out of the report and
 * its score. The identifier is the given id, so it matches the results the check stands for.
 */
package de.solnotor.bpc.api.security;

/**
 * Stands for a check id that no registered check has; its results are ignored.
 */
public class UnknownCheck extends AbstractCheck {

    private final String checkId;

    public UnknownCheck(String checkId) {
        this.checkId = checkId;
    }

    @Override
    public String getIdentifier() {
        return checkId;
    }

    @Override
    public String getDescription() {
        return "Unknown check '" + checkId + "'";
    }

    @Override
    public int getMaximumScore() {
        return 0;
    }

    @Override
    public boolean ignoreCheckResult(CheckResult checkResult) {
        return true;
    }
}
