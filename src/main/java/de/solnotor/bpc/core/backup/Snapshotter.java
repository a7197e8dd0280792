package de.solnotor.bpc.core.backup;

import de.solnotor.bpc.api.service.OpenSearchService;

import java.io.IOException;

import org.opensearch.action.admin.cluster.repositories.cleanup.CleanupRepositoryRequest;
import org.opensearch.action.admin.cluster.repositories.put.PutRepositoryRequest;
import org.opensearch.client.RequestOptions;
import org.opensearch.common.settings.Settings;
import org.opensearch.repositories.RepositoryCleanupResult;

/**
 * Snapshot repository requests to OpenSearch.
 */
public class Snapshotter {

    private final OpenSearchService oss;

    public Snapshotter(OpenSearchService oss) {
        this.oss = oss;
    }

    /**
     * Creates, or keeps, a file-system repository of that name in the folder of the same name under
     * OpenSearch's {@code path.repo}.
     */
    public void createRepository(String repository) throws IOException {
        oss.getClient().snapshot().createRepository(new PutRepositoryRequest(repository).type("fs")
                .settings(Settings.builder().put("location", repository)), RequestOptions.DEFAULT);
    }

    /**
     * Deletes the blobs of the repository that no snapshot refers to.
     */
    public RepositoryCleanupResult cleanupRepository(String repository) throws IOException {
        return oss.getClient().snapshot().cleanupRepository(new CleanupRepositoryRequest(repository), RequestOptions.DEFAULT)
                .result();
    }
}
