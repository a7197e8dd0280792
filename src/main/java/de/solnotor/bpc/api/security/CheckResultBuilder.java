/*
 * Mutable fluent builder of CheckResult. Each with-method overwrites one field and returns the
 * same builder, so calls chain in any order and the last value set wins. Unset fields stay null or
 * 0. build may be called more than once, and each call makes a separate result from the values at
 * that moment.
 */
package de.solnotor.bpc.api.security;

import java.util.List;

public class CheckResultBuilder {

    /**
     * Package-private so that CheckResult's constructor reads them directly; build checks none of
     * them, so a result may have null ids.
     */
    String checkId;
    String checkResultId;
    int maxPoints;
    int points;
    String detailMessage;
    List<String> tags;
    String documentationPath;
    String moduleId;
    String instanceId;

    public CheckResultBuilder withCheckId(String checkId) {
        this.checkId = checkId;
        return this;
    }

    public CheckResultBuilder withCheckResultId(String checkResultId) {
        this.checkResultId = checkResultId;
        return this;
    }

    public CheckResultBuilder withMaxPoints(int maxPoints) {
        this.maxPoints = maxPoints;
        return this;
    }

    public CheckResultBuilder withPoints(int points) {
        this.points = points;
        return this;
    }

    public CheckResultBuilder withDetailMessage(String detailMessage) {
        this.detailMessage = detailMessage;
        return this;
    }

    /**
     * Kept as given and copied only in build, so changes to the list before build show in the
     * result.
     */
    public CheckResultBuilder withTags(List<String> tags) {
        this.tags = tags;
        return this;
    }

    public CheckResultBuilder withDocumentationPath(String documentationPath) {
        this.documentationPath = documentationPath;
        return this;
    }

    public CheckResultBuilder withModuleId(String moduleId) {
        this.moduleId = moduleId;
        return this;
    }

    public CheckResultBuilder withInstanceId(String instanceId) {
        this.instanceId = instanceId;
        return this;
    }

    public CheckResult build() {
        return new CheckResult(this);
    }
}
