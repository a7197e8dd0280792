/*
 * Holds one Keycloak group, read from JSON by Jackson through the annotated constructor; unknown
 * JSON fields are ignored. Groups nest through subGroups, which is the only field that can change
 * after construction. Equality, hashing and toString are value-based over the five fields.
 */
package de.solnotor.bpc.core.auth.keycloak.dtos;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * A DTO that represents a group definition in Keycloak as Java object.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class KeycloakGroupDto {

    private final String id;
    private final String name;
    /**
     * Each attribute name maps to a list of values, as the JSON gives them.
     */
    private final Map<String, List<String>> attributes;

    private final int subGroupCount;
    /**
     * Not final, so child groups can be attached after the group itself was deserialized.
     */
    private List<KeycloakGroupDto> subGroups;

    @JsonCreator
    public KeycloakGroupDto(@JsonProperty("id") String id,
                            @JsonProperty("name") String name,
                            @JsonProperty("attributes") Map<String, List<String>> attributes,
                            @JsonProperty("subGroupCount") int subGroupCount,
                            @JsonProperty("subGroups") List<KeycloakGroupDto> subGroups) {

        this.id = id;
        this.name = name;
        this.subGroupCount = subGroupCount;
        this.attributes = attributes;
        this.subGroups = subGroups;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public Map<String, List<String>> getAttributes() {
        return attributes;
    }

    public int getSubGroupCount() {
        return subGroupCount;
    }

    public List<KeycloakGroupDto> getSubGroups() {
        return subGroups;
    }

    public void setSubGroups(List<KeycloakGroupDto> subGroups) {
        this.subGroups = subGroups;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        KeycloakGroupDto that = (KeycloakGroupDto) o;
        // Compares all five fields, including subGroups recursively, so the same group with and
        // without its children loaded is not equal.
        return Objects.equals(id, that.id) && Objects.equals(name, that.name) && Objects.equals(attributes, that.attributes) && subGroupCount == that.subGroupCount && Objects.equals(subGroups, that.subGroups);
    }

    @Override
    public int hashCode() {
        // The hash includes the mutable subGroups, so calling setSubGroups changes it; a group
        // must not be changed while it is a key in a hash-based collection.
        return Objects.hash(id, name, attributes, subGroupCount, subGroups);
    }

    @Override
    public String toString() {
        // Prints only the number of children, e.g. "List<KeyCloakGroupDto>[3]", rather than
        // walking the nested groups.
        String subGroupsString = subGroups == null ? "null" : "List<KeyCloakGroupDto>[" + subGroups.size() + "]";
        return "KeycloakGroupDto{" +
                "id='" + id + '\'' +
                ", name='" + name + '\'' +
                ", attributes=" + attributes +
                ", subGroupCount=" + subGroupCount +
                ", subGroups=" + subGroupsString +
                '}';
    }
}
