/*
 * Immutable setting record. It identifies a setting by module id, instance id, instance type and
 * name, and carries its type label and raw value. Jackson builds it through the annotated
 * constructor, and getSettingValue wraps it for typed reads. Two settings are equal only when all
 * six fields are equal, the value included.
 */
package de.solnotor.bpc.module.simple;

import de.solnotor.bpc.api.Setting;
import de.solnotor.bpc.api.SettingValue;

import java.util.Objects;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * A setting as a plain value object, in the shape of the {@code bpc-configuration} documents.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class SimpleSettingImpl implements Setting {

    private final String moduleId;
    private final String instanceId;
    private final String instanceType;
    private final String name;
    private final String type;
    private final Object value;

    /**
     * Jackson passes each JSON property to the parameter of the same name; an absent property
     * arrives as null.
     */
    @JsonCreator
    public SimpleSettingImpl(@JsonProperty("moduleId") String moduleId, @JsonProperty("instanceId") String instanceId,
            @JsonProperty("instanceType") String instanceType, @JsonProperty("name") String name,
            @JsonProperty("type") String type, @JsonProperty("value") Object value) {
        this.moduleId = moduleId;
        this.instanceId = instanceId;
        this.instanceType = instanceType;
        this.name = name;
        this.type = type;
        this.value = value;
    }

    /**
     * A copy of the template with another value.
     */
    public SimpleSettingImpl(Setting template, Object value) {
        // Example: copying setting port with value 80 and passing 8080 gives the same ids, name
        // and type, with value 8080.
        this(template.getModuleId(), template.getInstanceId(), template.getInstanceType(), template.getName(),
                template.getType(), value);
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
    public String getInstanceType() {
        return instanceType;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public String getType() {
        return type;
    }

    @Override
    public Object getValue() {
        return value;
    }

    @JsonIgnore
    @Override
    public SettingValue getSettingValue() {
        return new SimpleSettingValueImpl(this);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Other Setting implementations are never equal to this one, even when all their fields
        // match.
        if (!(o instanceof SimpleSettingImpl that)) return false;
        // Values are compared with equals, so two lists with equal elements match, while Integer 1
        // and Long 1 differ.
        return Objects.equals(moduleId, that.moduleId) && Objects.equals(instanceId, that.instanceId)
                && Objects.equals(instanceType, that.instanceType) && Objects.equals(name, that.name)
                && Objects.equals(type, that.type) && Objects.equals(value, that.value);
    }

    @Override
    public int hashCode() {
        // Hashes the same six fields as equals, so equal settings have equal hash codes.
        return Objects.hash(moduleId, instanceId, instanceType, name, type, value);
    }

    @Override
    public String toString() {
        // Prints only the module id, instance id and name; the instance type, type and value are
        // left out.
        return "SimpleSettingImpl{" + moduleId + "/" + instanceId + "/" + name + "}";
    }
}
