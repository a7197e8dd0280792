/*
 * Holds free-form properties in insertion order. Jackson writes them as top-level JSON fields and
 * reads unknown fields back through set, which returns this for chaining.
 */
package de.solnotor.bpc.api.action;

import java.util.LinkedHashMap;
import java.util.Map;

import com.fasterxml.jackson.annotation.JsonAnyGetter;
import com.fasterxml.jackson.annotation.JsonAnySetter;

/**
 * The data that an action is started with, sent to the action's target as a JSON object.
 */
public class ActionPayload {

    private final Map<String, Object> properties = new LinkedHashMap<>();

    @JsonAnyGetter
    public Map<String, Object> getProperties() {
        return properties;
    }

    @JsonAnySetter
    public ActionPayload set(String name, Object value) {
        properties.put(name, value);
        return this;
    }
}
