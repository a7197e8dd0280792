/*
 * Asks the cluster which plugins its nodes have and returns them as component name to version,
 * sorted by name through the TreeMap. _cat/plugins has one row per node and plugin, so a plugin
 * installed on three nodes gives three rows but one entry, with the version of the last row
 * winning.
 */
package de.solnotor.bpc.core.opensearch;

import de.solnotor.bpc.api.opensearch.plugin.OpenSearchBpcPluginManager;
import de.solnotor.bpc.api.service.OpenSearchService;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.opensearch.client.Request;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

/**
 * Reads the plugins of the cluster's nodes from {@code _cat/plugins}.
 */
public class OpenSearchBpcPluginManagerImpl implements OpenSearchBpcPluginManager {

    private static final Logger LOGGER = LogManager.getLogger(OpenSearchBpcPluginManagerImpl.class);

    private final OpenSearchService oss;

    public OpenSearchBpcPluginManagerImpl(OpenSearchService oss) {
        this.oss = oss;
    }

    /**
     * An empty map when the cluster can't be asked.
     */
    @Override
    public Map<String, String> getInstalledPlugins() {
        Map<String, String> plugins = new TreeMap<>();
        try (InputStream body = oss.getClient().getLowLevelClient()
                .performRequest(new Request("GET", "/_cat/plugins?format=json")).getEntity().getContent()) {
            // If a failure happens part way through, the rows already put are kept. A row without
            // component fails in the TreeMap, which rejects null keys, and the loop ends there.
            List<Map<String, String>> rows = new ObjectMapper().readValue(body, new TypeReference<>() { });
            rows.forEach(row -> plugins.put(row.get("component"), row.get("version")));
        } catch (IOException | RuntimeException ex) {
            LOGGER.warn("Failed to read the plugins of the OpenSearch cluster.", ex);
        }
        return plugins;
    }
}
