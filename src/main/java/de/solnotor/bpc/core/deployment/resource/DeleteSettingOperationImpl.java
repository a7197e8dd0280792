/*
 * Carries one delete request read from a deployment export: the module id and instance id of a
 * module instance, filled in by Jackson.
 */
package de.solnotor.bpc.core.deployment.resource;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import de.solnotor.bpc.api.deployment.resource.DeleteSettingOperation;

import java.util.Objects;

/**
 * Extra JSON fields are dropped instead of failing the read.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class DeleteSettingOperationImpl implements DeleteSettingOperation {

    private String moduleId;
    private String instanceId;

    // default constructor needed for Jackson
    private DeleteSettingOperationImpl() {
    }

    @Override
    public String getModuleId() {
        return moduleId;
    }

    @Override
    public String getInstanceId() {
        return instanceId;
    }

    @Override
    public boolean equals(Object o) {
        // Null or another type gives false; both ids must match, and two null ids count as equal,
        // e.g. (m1, i1) equals (m1, i1) but not (m1, i2).
        return o instanceof DeleteSettingOperationImpl that && Objects.equals(moduleId, that.moduleId)
                && Objects.equals(instanceId, that.instanceId);
    }

    @Override
    public int hashCode() {
        return Objects.hash(moduleId, instanceId);
    }

    @Override
    public String toString() {
        return "DeleteSettingOperationImpl{moduleId=" + moduleId + ", instanceId=" + instanceId + '}';
    }
}
