/*
 * Stand-in launcher for tests and local runs: starts a real OpenSearch 3.3.2 node from Maven Central
 * artifacts, embedded in one JVM (single-node discovery, netty4 HTTP/transport, reindex and percolator modules).
 * Usage: OpenSearchLauncher [httpPort [baseDir]]; system properties opensearch.http.port, opensearch.transport.port,
 * opensearch.base.dir, opensearch.home, opensearch.data, opensearch.repo, opensearch.cluster.name and
 * opensearch.log.level override the defaults (base dir stubs/opensearch/target relative to the working directory).
 */
package de.solnotor.bpc.stubs.opensearch;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

import org.opensearch.Version;
import org.opensearch.common.logging.LogConfigurator;
import org.opensearch.common.settings.Settings;
import org.opensearch.env.Environment;
import org.opensearch.index.reindex.ReindexModulePlugin;
import org.opensearch.node.InternalSettingsPreparer;
import org.opensearch.node.Node;
import org.opensearch.percolator.PercolatorModulePlugin;
import org.opensearch.plugins.Plugin;
import org.opensearch.plugins.PluginInfo;
import org.opensearch.transport.Netty4ModulePlugin;

public final class OpenSearchLauncher extends Node {

    /**
     * Only these three modules are loaded, from the classpath, unlike an OpenSearch distribution,
     * which loads every module in its modules directory. Features of other modules are therefore
     * missing from this node.
     */
    private static final List<Class<? extends Plugin>> MODULES =
            List.of(Netty4ModulePlugin.class, ReindexModulePlugin.class, PercolatorModulePlugin.class);

    private OpenSearchLauncher(Environment environment, Collection<PluginInfo> plugins) {
        super(environment, plugins, true);
    }

    private static PluginInfo info(Class<? extends Plugin> type) {
        return new PluginInfo(type.getName(), "classpath module", "NA", Version.CURRENT, "21",
                type.getName(), List.of(), false);
    }

    public static void main(String[] args) throws Exception {
        String httpPort = args.length > 0 ? args[0] : System.getProperty("opensearch.http.port", "9200");
        Path base = Path.of(args.length > 1 ? args[1] : System.getProperty("opensearch.base.dir", "stubs/opensearch/target"))
                .toAbsolutePath();
        Path home = Path.of(System.getProperty("opensearch.home", base.resolve("opensearch-home").toString()));
        Path data = Path.of(System.getProperty("opensearch.data", base.resolve("opensearch-data").toString()));
        Path repo = Path.of(System.getProperty("opensearch.repo", base.resolve("opensearch-repo").toString()));
        for (Path dir : List.of(home, data, repo)) {
            Files.createDirectories(dir);
        }
        Settings settings = Settings.builder()
                .put("cluster.name", System.getProperty("opensearch.cluster.name", "stub-cluster"))
                .put("node.name", "n1")
                .put("path.home", home.toString())
                .put("path.data", data.toString())
                .put("path.repo", repo.toString())
                .put("discovery.type", "single-node")
                .put("network.host", "127.0.0.1")
                .put("http.port", httpPort)
                .put("transport.port", System.getProperty("opensearch.transport.port", "9300"))
                .put("http.type", "netty4")
                .put("transport.type", "netty4")
                .put("logger.level", System.getProperty("opensearch.log.level", "INFO"))
                .build();
        LogConfigurator.registerErrorListener();
        LogConfigurator.configureWithoutConfig(settings);
        Environment environment = InternalSettingsPreparer.prepareEnvironment(settings, Map.of(), null, () -> "n1");
        Node node = new OpenSearchLauncher(environment, MODULES.stream().map(OpenSearchLauncher::info).toList());
        CountDownLatch stopped = new CountDownLatch(1);
        Runtime.getRuntime().addShutdownHook(new Thread(() -> {
            try {
                node.close();
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                stopped.countDown();
            }
        }, "opensearch-shutdown"));
        node.start();
        System.out.println("OpenSearch " + Version.CURRENT + " started: http://127.0.0.1:" + httpPort
                + " (home " + home + ", data " + data + ", repo " + repo + ")");
        stopped.await();
    }
}
