/*
 * Collects filter and must-not clauses through chained calls, then puts them into one bool query;
 * the lists are kept, so it can be built again after more additions.
 */
package de.solnotor.bpc.api.opensearch.querybuilder;

import java.util.ArrayList;
import java.util.List;

import org.opensearch.index.query.BoolQueryBuilder;
import org.opensearch.index.query.QueryBuilder;
import org.opensearch.index.query.QueryBuilders;

/**
 * Builds the bool query of a search over the program's indices.
 */
public class BpcQueryBuilder {

    /**
     * The field of the percolator queries that managed indices may hold beside their documents.
     */
    public static final String PERCOLATOR_QUERY_FIELD = "query";

    private final List<QueryBuilder> filters = new ArrayList<>();
    private final List<QueryBuilder> mustNots = new ArrayList<>();

    public BpcQueryBuilder addSkipPercolatorDocumentsQuery() {
        // Percolator entries have the query field set, so excluding documents where it exists
        // leaves only plain documents.
        mustNots.add(QueryBuilders.existsQuery(PERCOLATOR_QUERY_FIELD));
        return this;
    }

    public BpcQueryBuilder addQueryBuilders(List<QueryBuilder> queryBuilders) {
        filters.addAll(queryBuilders);
        return this;
    }

    /**
     * A bool query with every added query as a filter clause.
     */
    public QueryBuilder buildAsBoolFilterQuery() {
        // Filter clauses match without scoring; with nothing added, the empty bool query matches
        // all documents.
        BoolQueryBuilder query = QueryBuilders.boolQuery();
        filters.forEach(query::filter);
        mustNots.forEach(query::mustNot);
        return query;
    }
}
