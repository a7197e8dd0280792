/*
 * Immutable record of one check run, made only through CheckResultBuilder because the constructor
 * is package-private. The constructor reads the builder's fields once, so changing or reusing the
 * builder afterwards leaves this result unchanged. Only the tags need copying; every other field
 * is a string or an int.
 */
package de.solnotor.bpc.api.security;

import java.util.List;

/**
 * The result of one run of a check for one subject; {@link #getIdentifier()} names the subject, so
 * a later result of the same identifier replaces this one.
 */
public final class CheckResult {

    private final String checkId;
    private final String identifier;
    private final int score;
    private final int maxPoints;
    private final String detailMessage;
    private final List<String> tags;
    private final String documentationPath;
    private final String moduleId;
    private final String instanceId;

    CheckResult(CheckResultBuilder builder) {
        this.checkId = builder.checkId;
        // The builder's checkResultId becomes identifier. checkId names the check, while
        // identifier names the subject of the result, and that decides which stored result a later
        // one replaces.
        this.identifier = builder.checkResultId;
        this.score = builder.points;
        this.maxPoints = builder.maxPoints;
        this.detailMessage = builder.detailMessage;
        // Null tags become an empty list, so getTags never returns null. List.copyOf makes the
        // list unmodifiable, detaches it from the builder's list and throws NullPointerException
        // on a null tag.
        this.tags = builder.tags == null ? List.of() : List.copyOf(builder.tags);
        this.documentationPath = builder.documentationPath;
        this.moduleId = builder.moduleId;
        this.instanceId = builder.instanceId;
    }

    public String getCheckId() {
        return checkId;
    }

    public String getIdentifier() {
        return identifier;
    }

    public int getScore() {
        return score;
    }

    public int getMaxPoints() {
        return maxPoints;
    }

    public String getDetailMessage() {
        return detailMessage;
    }

    public List<String> getTags() {
        return tags;
    }

    public String getDocumentationPath() {
        return documentationPath;
    }

    public String getModuleId() {
        return moduleId;
    }

    public String getInstanceId() {
        return instanceId;
    }

    @Override
    public String toString() {
        // Tags and documentation path are left out of the text; the score shows as
        // score/maxPoints, e.g. "score=1/1".
        return "CheckResult{checkId=" + checkId + ", identifier=" + identifier + ", score=" + score + "/" + maxPoints
                + ", detailMessage=" + detailMessage + ", moduleId=" + moduleId + ", instanceId=" + instanceId + "}";
    }
}
