/*
 * Writes an info entry through the static audit log, then searches the audit-log index and checks
 * the stored category and level of the entry with that message.
 */
package de.solnotor.bpc.api.auditlog;

import static org.junit.jupiter.api.Assertions.assertEquals;

import de.solnotor.bpc.api.service.OpenSearchService;
import de.solnotor.bpc.core.TestProgram;

import org.junit.jupiter.api.Test;
import org.opensearch.action.admin.indices.refresh.RefreshRequest;
import org.opensearch.action.search.SearchRequest;
import org.opensearch.client.RequestOptions;
import org.opensearch.client.RestHighLevelClient;
import org.opensearch.index.query.QueryBuilders;
import org.opensearch.search.builder.SearchSourceBuilder;

class SystemAuditLogTest {

    @Test
    void infoEntryIsWrittenToTheAuditLogIndex() throws Exception {
        RestHighLevelClient client = TestProgram.service(OpenSearchService.class).getClient();
        // nanoTime makes the message unique, so entries from earlier runs do not match the phrase
        // query.
        String message = "audit test " + System.nanoTime();

        SystemAuditLog.info("AuditTest", message);

        // The refresh makes indexed documents visible to search before the query runs.
        client.indices().refresh(new RefreshRequest(SystemAuditLog.AUDITLOG_INDEX), RequestOptions.DEFAULT);
        var hits = client.search(new SearchRequest(SystemAuditLog.AUDITLOG_INDEX).source(new SearchSourceBuilder()
                .query(QueryBuilders.matchPhraseQuery("message", message))), RequestOptions.DEFAULT).getHits();
        // Exactly one hit shows the entry was written once.
        assertEquals(1, hits.getTotalHits().value());
        // The category and level are read from the stored source document, not from the query.
        assertEquals("AuditTest", hits.getHits()[0].getSourceAsMap().get("category"));
        assertEquals("INFO", hits.getHits()[0].getSourceAsMap().get("level"));
    }
}
