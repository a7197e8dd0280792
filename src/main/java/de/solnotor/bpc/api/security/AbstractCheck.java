/*
 * Default behaviour for checks: a maximum of one point, no result ever ignored, and configuration
 * changes dropped unless a subclass overrides modified. Subclasses supply the identifier and
 * description. They score each part of their test as an InterimResult and fold the list into one
 * result with getCheckResultBuilderFromInterimResults. The configuration is an immutable map
 * replaced as a whole, so a check running on another thread sees either the old map or the new
 * one, never a half-changed one.
 */
package de.solnotor.bpc.api.security;

import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

/**
 * Base of the checks: a maximum score of 1, no ignored results, and a result built from interim
 * results whose scores add up.
 */
public abstract class AbstractCheck implements Check {

    /**
     * Volatile, so a map set by setProperties on one thread is seen by other threads without
     * locking; it starts empty, so getProperties never returns null.
     */
    private volatile Map<String, Object> properties = Map.of();

    /**
     * The score and message of one part of a check; the message may be null.
     */
    public static class InterimResult {

        private final int score;
        private final String message;

        public InterimResult(int score, String message) {
            this.score = score;
            this.message = message;
        }

        public int getScore() {
            return score;
        }

        public String getMessage() {
            return message;
        }
    }

    @Override
    public int getMaximumScore() {
        return 1;
    }

    @Override
    public boolean ignoreCheckResult(CheckResult checkResult) {
        return false;
    }

    @Override
    public void modified(Map<String, Object> properties) {
    }

    /**
     * The checks' configuration, never null.
     */
    protected Map<String, Object> getProperties() {
        return properties;
    }

    protected void setProperties(Map<String, Object> properties) {
        // Map.copyOf detaches the stored map from later changes to the caller's map and throws
        // NullPointerException on a null key or value.
        this.properties = properties == null ? Map.of() : Map.copyOf(properties);
    }

    /**
     * A builder holding this check's id and maximum, the sum of the scores and the messages joined
     * by "; "; the caller adds the result id and the rest.
     */
    protected CheckResultBuilder getCheckResultBuilderFromInterimResults(List<InterimResult> interimResults) {
        // Points are the plain sum and are not capped at the maximum: scores 1 and 1 give 2 points
        // of 1. Scores 1 and 0 with messages "ok" and null give 1 point and the detail "ok"; an
        // empty list gives 0 points and an empty detail message.
        return new CheckResultBuilder()
                .withCheckId(getIdentifier())
                .withMaxPoints(getMaximumScore())
                .withPoints(interimResults.stream().mapToInt(InterimResult::getScore).sum())
                .withDetailMessage(interimResults.stream().map(InterimResult::getMessage).filter(Objects::nonNull)
                        .collect(Collectors.joining("; ")));
    }
}
