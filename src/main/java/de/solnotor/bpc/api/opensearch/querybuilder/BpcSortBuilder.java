/*
 * Turns sort requests into OpenSearch field sorts, and uses the index mapping to pick for each
 * field a field that can be sorted on. init binds a new builder to one BpcIndexMapping. addSort
 * and addSortFromJsonArray append sorts in call order, and build hands back the collected list.
 * The list order is the sort priority, so the first field added decides the order and later ones
 * only break ties.
 */
package de.solnotor.bpc.api.opensearch.querybuilder;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.opensearch.search.sort.FieldSortBuilder;
import org.opensearch.search.sort.SortBuilder;
import org.opensearch.search.sort.SortBuilders;
import org.opensearch.search.sort.SortOrder;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

/**
 * Builds the sorts of a search from field names or from an ExtJS sort array such as
 * {@code [{"property":"filename","direction":"ASC"}]}; text fields sort by their keyword
 * sub-field, fields that are not mapped sort as unmapped keywords.
 */
public class BpcSortBuilder {

    /**
     * Shared by all builders; it is only read through and never reconfigured, which Jackson allows
     * from many threads at once.
     */
    private static final ObjectMapper OBJECT_MAPPER = new ObjectMapper();

    private final BpcIndexMapping indexMapping;
    /**
     * Holds one request's sorts; build returns this very list rather than a copy, so sorts added
     * after build also appear in it.
     */
    private final List<SortBuilder> sortBuilders = new ArrayList<>();

    private BpcSortBuilder(BpcIndexMapping indexMapping) {
        this.indexMapping = indexMapping;
    }

    public static BpcSortBuilder init(BpcIndexMapping indexMapping) {
        return new BpcSortBuilder(indexMapping);
    }

    /**
     * Text fields can't be sorted on directly, so a text field whose keyword sub-field is mapped
     * sorts on that; e.g. "filename" of type text with "filename.keyword" mapped gives a sort on
     * "filename.keyword". Only "DESC", in any case, gives a descending sort; any other direction,
     * null included, gives ascending.
     */
    public BpcSortBuilder addSort(String field, String direction) {
        String type = indexMapping.getFieldType(field);
        FieldSortBuilder sort;
        if ("text".equals(type)) {
            // A text field with no ".keyword" sub-field keeps its own name and, like a field
            // missing from the mapping, gets unmappedType keyword.
            sort = indexMapping.getFieldType(field + ".keyword") != null ? SortBuilders.fieldSort(field + ".keyword")
                    : SortBuilders.fieldSort(field).unmappedType("keyword");
        } else {
            sort = SortBuilders.fieldSort(field);
            // Type null means the mapping does not know the field; with unmappedType set, an index
            // that lacks the field does not fail the search.
            if (type == null) {
                sort.unmappedType("keyword");
            }
        }
        sortBuilders.add(sort.order("DESC".equalsIgnoreCase(direction) ? SortOrder.DESC : SortOrder.ASC));
        return this;
    }

    /**
     * Adds the sorts of the JSON array; malformed JSON, a missing property or a direction other
     * than ASC or DESC give an IOException.
     */
    public BpcSortBuilder addSortFromJsonArray(String jsonArray) throws IOException {
        // Anything that is not a JSON array of objects fails here with a Jackson exception, which
        // is an IOException.
        List<Map<String, Object>> sorts = OBJECT_MAPPER.readValue(jsonArray, new TypeReference<List<Map<String, Object>>>() { });
        for (Map<String, Object> sort : sorts) {
            Object property = sort.get("property");
            // A missing direction means ASC; a non-string direction is turned into its text, so
            // e.g. 1 becomes "1" and is rejected below. Locale.ROOT makes the upper-casing
            // independent of the default locale.
            String direction = String.valueOf(sort.getOrDefault("direction", "ASC")).toUpperCase(Locale.ROOT);
            // The call fails at the first bad entry, but sorts of earlier entries are already in
            // the list: for [{"property":"a"},{"property":""}] the sort "a" ascending stays added
            // and then the IOException is thrown.
            if (!(property instanceof String field) || field.isBlank() || !(direction.equals("ASC") || direction.equals("DESC"))) {
                throw new IOException("Invalid sort entry: " + sort);
            }
            addSort(field, direction);
        }
        return this;
    }

    public List<SortBuilder> build() {
        return sortBuilders;
    }
}
