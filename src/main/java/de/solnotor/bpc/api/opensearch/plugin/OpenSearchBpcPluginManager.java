package de.solnotor.bpc.api.opensearch.plugin;

import java.util.Map;

/**
 * The plugins installed on the program's OpenSearch cluster.
 */
public interface OpenSearchBpcPluginManager {

    /**
     * The name and version of each plugin of the cluster's nodes.
     */
    Map<String, String> getInstalledPlugins();
}
