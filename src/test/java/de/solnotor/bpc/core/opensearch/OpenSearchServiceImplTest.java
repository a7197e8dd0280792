/*
 * Checks three things in the running program's OpenSearch service: index metadata, managed indices
 * behind an alias, and named locks. Metadata written through the program's service must be
 * readable through a second service built from the configured URL. A managed index must be the
 * only index behind its alias and report its model version. A lock name must be refused while held
 * and be free again after release. Each test uses a nanoTime-suffixed index or lock name so runs
 * do not collide, and removes only what it created.
 */
package de.solnotor.bpc.core.opensearch;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.solnotor.bpc.api.CoreBundleConfiguration;
import de.solnotor.bpc.api.opensearch.BpcIndexState;
import de.solnotor.bpc.api.service.OpenSearchService;
import de.solnotor.bpc.core.TestProgram;

import java.util.Set;

import org.junit.jupiter.api.Test;
import org.opensearch.action.admin.indices.delete.DeleteIndexRequest;
import org.opensearch.client.RequestOptions;

class OpenSearchServiceImplTest {

    private static final String FILE_STORAGE_ALIAS = "bpc-file-storage";

    @Test
    void keepsMetaDataAndStateOfAnIndex() throws Exception {
        OpenSearchService oss = TestProgram.service(OpenSearchService.class);
        // The nanoTime suffix makes the index name new on each run, so its state starts out
        // invalid until prepareUsing runs the creating callback.
        String index = "test-oss-" + System.nanoTime();
        BpcIndexState state = oss.getIndexState(index);
        state.prepareUsing(service -> service.createIndex(index, null, null));
        assertTrue(state.isValid());

        oss.setMetaDataValue(index, "testKey", "testValue");
        // The value is read through a separately constructed service that is pointed at the same
        // URL. It is shut down in finally so its client is closed even when the assertion fails.
        OpenSearchServiceImpl secondService =
                new OpenSearchServiceImpl(null, TestProgram.service(CoreBundleConfiguration.class).getOpenSearchUrl());
        try {
            assertEquals("testValue", secondService.getMetaDataValue(index, "testKey"));
        } finally {
            secondService.shutdownService();
        }
        oss.removeMetaDataValue(index, "testKey");
        assertNull(oss.getMetaDataValue(index, "testKey"));

        // The index is deleted with the raw client, not through the state object. isValid must
        // still turn false, so it checks the index itself rather than remembering the earlier
        // preparation.
        oss.getClient().indices().delete(new DeleteIndexRequest(index), RequestOptions.DEFAULT);
        assertFalse(state.isValid());
    }

    @Test
    void createsManagedIndexBehindItsAlias() throws Exception {
        OpenSearchService oss = TestProgram.service(OpenSearchService.class);
        // The program may have created the file storage index already; then that one is checked.
        Set<String> existing = oss.getIndexNamesWithAlias(FILE_STORAGE_ALIAS);
        // A created index is deleted in finally. One found behind the alias belongs to the program
        // and is left in place.
        String index = existing.isEmpty()
                ? oss.getManagedIndicesHandler().createManagedIndex(FILE_STORAGE_ALIAS)
                : existing.iterator().next();
        try {
            // Exactly one index may carry the alias, and it is the one created or found.
            assertEquals(Set.of(index), oss.getIndexNamesWithAlias(FILE_STORAGE_ALIAS));
            // the modelVersion of opensearch/managed-indices/bpc-file-storage.json
            assertEquals(1, oss.getModelVersion(index));
            // getModelVersion resolves the alias to the same value as the concrete index name.
            assertEquals(1, oss.getModelVersion(FILE_STORAGE_ALIAS));
        } finally {
            if (existing.isEmpty()) {
                oss.getClient().indices().delete(new DeleteIndexRequest(index), RequestOptions.DEFAULT);
            }
        }
    }

    @Test
    void lockIsRefusedUntilReleased() throws Exception {
        OpenSearchService oss = TestProgram.service(OpenSearchService.class);
        String name = "test-lock-" + System.nanoTime();
        // A held name makes acquireLock return false at once instead of waiting. The final release
        // leaves the name free for later runs.
        assertTrue(oss.acquireLock(name));
        assertFalse(oss.acquireLock(name));
        oss.releaseLock(name);
        assertTrue(oss.acquireLock(name));
        oss.releaseLock(name);
    }
}
