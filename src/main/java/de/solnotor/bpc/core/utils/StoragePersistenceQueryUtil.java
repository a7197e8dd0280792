/*
 * Builds OpenSearch queries that filter stored items by their readRestriction field against a user
 * session, so a search returns only the items that session may read.
 */
package de.solnotor.bpc.core.utils;

import de.solnotor.bpc.api.auth.Organisation;
import de.solnotor.bpc.api.auth.Right;
import de.solnotor.bpc.api.auth.Role;
import de.solnotor.bpc.api.auth.UserSession;

import java.util.List;

import org.opensearch.index.query.BoolQueryBuilder;
import org.opensearch.index.query.QueryBuilder;
import org.opensearch.index.query.QueryBuilders;

/**
 * Queries over stored items that mirror {@link de.solnotor.bpc.api.ItemRestriction#hasAccess}.
 */
public final class StoragePersistenceQueryUtil {

    private StoragePersistenceQueryUtil() {
    }

    /**
     * Matches the items whose read restriction the session meets: its user is the session's, or it
     * has no user and each of its non-empty lists holds one of the session's organisations, roles
     * and rights.
     */
    public static QueryBuilder getQueryBuilderForSession(UserSession userSession) {
        // Branch for restrictions without a user; readRestriction must exist, so an item without
        // any readRestriction matches neither branch.
        BoolQueryBuilder byGroups = QueryBuilders.boolQuery()
                .mustNot(QueryBuilders.existsQuery("readRestriction.user"))
                .filter(QueryBuilders.existsQuery("readRestriction"));
        // Each list adds one filter, and the filters are ANDed, so all three must hold. Example:
        // {roles:[admin]} matches any session with role admin, since the organisations and rights
        // fields are absent.
        addListCondition(byGroups, "readRestriction.organisations", userSession.getOrganisations().stream().map(Organisation::getName).toList());
        addListCondition(byGroups, "readRestriction.roles", userSession.getRoles().stream().map(Role::getName).toList());
        addListCondition(byGroups, "readRestriction.rights", userSession.getRights().stream().map(Right::getName).toList());
        // minimumShouldMatch(1) makes one of the two alternatives required: the exact login name,
        // or the group branch.
        return QueryBuilders.boolQuery()
                .should(QueryBuilders.termQuery("readRestriction.user", userSession.getLoginName()))
                .should(byGroups)
                .minimumShouldMatch(1);
    }

    /**
     * The list field is empty (not present) or holds one of the values.
     */
    private static void addListCondition(BoolQueryBuilder query, String field, List<String> values) {
        // A terms query matches exact stored values, so names must be stored exactly as the
        // session's names give them.
        query.filter(QueryBuilders.boolQuery()
                .should(QueryBuilders.boolQuery().mustNot(QueryBuilders.existsQuery(field)))
                .should(QueryBuilders.termsQuery(field, values))
                .minimumShouldMatch(1));
    }
}
