/*
 * Wraps an index's mapping source as nested maps and walks it by dotted path; a null mapping
 * becomes an empty map, so every lookup then returns null.
 */
package de.solnotor.bpc.api.opensearch.querybuilder;

import java.util.Map;

import org.opensearch.cluster.metadata.MappingMetadata;

/**
 * The field types of an index mapping, looked up by dotted field path.
 */
public class BpcIndexMapping {

    private final Map<String, Object> mapping;

    public BpcIndexMapping(MappingMetadata mappingMetadata) {
        this.mapping = mappingMetadata == null ? Map.of() : mappingMetadata.sourceAsMap();
    }

    /**
     * The mapping of the field, such as {@code {"type": "keyword"}}, or null when it is not mapped.
     */
    @SuppressWarnings("unchecked")
    public Map<String, Object> getFieldMapping(String field) {
        // Looks up each path part under properties, or else under fields, which holds a field's
        // multi-fields. Example: for meta.name.raw, meta and name come from properties and raw
        // from the fields of name, giving {type=keyword}. Any part that isn't a map ends the
        // lookup with null.
        Map<String, Object> current = mapping;
        for (String part : field.split("\\.")) {
            Object properties = current.get("properties");
            Object next = properties instanceof Map ? ((Map<String, Object>) properties).get(part) : null;
            if (next == null && current.get("fields") instanceof Map fields) {
                next = fields.get(part);
            }
            if (!(next instanceof Map)) {
                return null;
            }
            current = (Map<String, Object>) next;
        }
        return current;
    }

    public String getFieldType(String field) {
        Map<String, Object> fieldMapping = getFieldMapping(field);
        return fieldMapping == null ? null : (String) fieldMapping.get("type");
    }
}
