/*
 * Runs the program in-process. It builds a Felix framework whose system bundle also runs the
 * ConfigAdmin and EventAdmin activators, starts it, and puts every .cfg file of the etc directory
 * into ConfigAdmin. Only then does it start CoreActivator, so its services see the start
 * configuration. stop undoes this in reverse and checks the framework state first, so the shutdown
 * hook and a failed start can both call it safely.
 */
package de.solnotor.bpc.core;

import java.io.IOException;
import java.io.Reader;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.apache.felix.framework.Felix;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.osgi.framework.BundleContext;
import org.osgi.framework.BundleException;
import org.osgi.framework.Constants;
import org.osgi.framework.ServiceReference;
import org.osgi.framework.launch.Framework;
import org.osgi.service.cm.ConfigurationAdmin;

/**
 * Starts the program: an embedded Felix framework with ConfigAdmin and EventAdmin as system bundle
 * activators, the start configuration of {@code etc/} in ConfigAdmin, then the core activator.
 */
public final class Launcher {

    private static final Logger LOGGER = LogManager.getLogger(Launcher.class);

    private final Framework framework;
    private final CoreActivator coreActivator = new CoreActivator();

    private Launcher(Framework framework) {
        this.framework = framework;
    }

    public static void main(String[] args) throws Exception {
        // The first argument names the configuration directory, with etc relative to the working
        // directory as the default.
        Launcher launcher = start(Path.of(args.length > 0 ? args[0] : "etc"));
        Runtime.getRuntime().addShutdownHook(new Thread(launcher::stop, "bpc-shutdown"));
        // A timeout of 0 blocks until the framework stops, which keeps the main thread, and so the
        // process, alive.
        launcher.framework.waitForStop(0);
    }

    public static Launcher start(Path etcDirectory) throws Exception {
        Map<String, Object> frameworkConfig = new HashMap<>();
        // The cache is wiped on the framework's first init, so bundle state from an earlier run is
        // not reused.
        frameworkConfig.put(Constants.FRAMEWORK_STORAGE, Path.of("target", "felix-cache").toString());
        frameworkConfig.put(Constants.FRAMEWORK_STORAGE_CLEAN, Constants.FRAMEWORK_STORAGE_CLEAN_ONFIRSTINIT);
        // Started with the system bundle, so the ConfigAdmin service already exists when
        // loadConfiguration looks it up after start.
        frameworkConfig.put("felix.systembundle.activators", List.of(
                new org.apache.felix.cm.impl.Activator(),
                new org.apache.felix.eventadmin.impl.Activator()));

        // Karaf's realm "karaf" reads its users.properties from there.
        if (System.getProperty("karaf.etc") == null) {
            // Set only when not given on the command line, so an explicit karaf.etc wins over the
            // directory argument.
            System.setProperty("karaf.etc", etcDirectory.toAbsolutePath().toString());
        }

        Launcher launcher = new Launcher(new Felix(frameworkConfig));
        launcher.framework.start();
        BpcFrameworkUtilHelper.setBundle(launcher.framework);

        BundleContext context = launcher.getBundleContext();
        // Must run before the core activator starts, or its services would first see an empty
        // configuration.
        loadConfiguration(context, etcDirectory);
        try {
            launcher.coreActivator.start(context);
        } catch (Exception ex) {
            // a failed start stops what it started, so that the process can end
            launcher.stop();
            throw ex;
        }
        LOGGER.info("Program started.");
        return launcher;
    }

    public BundleContext getBundleContext() {
        return framework.getBundleContext();
    }

    public synchronized void stop() {
        // Stopping twice, or before a successful framework start, does nothing.
        if (framework.getState() != Framework.ACTIVE) {
            return;
        }
        LOGGER.info("Stopping the program.");
        try {
            // The core activator stops first, while the framework it depends on is still active.
            coreActivator.stop(getBundleContext());
        } catch (Exception ex) {
            LOGGER.error("Failed to stop the core activator.", ex);
        }
        try {
            framework.stop();
            // Waits at most 30 seconds; the framework may still be stopping when this returns.
            framework.waitForStop(30_000);
        } catch (BundleException | InterruptedException ex) {
            LOGGER.error("Failed to stop the framework.", ex);
        }
        BpcFrameworkUtilHelper.setBundle(null);
        LOGGER.info("Program stopped.");
    }

    /**
     * Puts each {@code <pid>.cfg} file (key=value) of the directory into ConfigAdmin.
     */
    private static void loadConfiguration(BundleContext context, Path etcDirectory) throws IOException {
        ServiceReference<ConfigurationAdmin> reference = context.getServiceReference(ConfigurationAdmin.class);
        ConfigurationAdmin configurationAdmin = context.getService(reference);
        try (DirectoryStream<Path> files = Files.newDirectoryStream(etcDirectory, "*.cfg")) {
            for (Path file : files) {
                Properties properties = new Properties();
                try (Reader reader = Files.newBufferedReader(file)) {
                    properties.load(reader);
                }
                Hashtable<String, Object> values = new Hashtable<>();
                // Only string properties are copied, and their values, though not their keys, are
                // trimmed.
                properties.stringPropertyNames().forEach(key -> values.put(key, properties.getProperty(key).trim()));
                // The file name gives the PID, so de.solnotor.bpc.core.cfg feeds
                // CoreBundleConfigurationImpl, whose keys then need the same de.solnotor.bpc.core.
                // prefix.
                String pid = file.getFileName().toString().replaceFirst("\\.cfg$", "");
                // update replaces all properties of that PID with the ones from the file.
                configurationAdmin.getConfiguration(pid, null).update(values);
            }
        } finally {
            // Released in finally, so the reference is returned even when a file cannot be read.
            context.ungetService(reference);
        }
    }
}
