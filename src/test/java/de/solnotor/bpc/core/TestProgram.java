package de.solnotor.bpc.core;

import de.solnotor.bpc.api.BpcServicesTracker;
import de.solnotor.bpc.api.ModuleManager;
import de.solnotor.bpc.api.auth.idp.IdentityProvider;
import de.solnotor.bpc.api.exception.ServiceNotFoundException;

import java.io.IOException;
import java.io.Reader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;

/**
 * Starts the program once per test run, as the launcher does, and stops it when the JVM exits.
 */
public final class TestProgram {

    private static Launcher launcher;

    private TestProgram() {
    }

    public static synchronized Launcher get() throws Exception {
        if (launcher == null) {
            launcher = Launcher.start(Path.of("etc"));
            Runtime.getRuntime().addShutdownHook(new Thread(TestProgram::stop));
        }
        return launcher;
    }

    /**
     * Stops the program and starts it again.
     */
    public static synchronized Launcher restart() throws Exception {
        stop();
        return get();
    }

    private static synchronized void stop() {
        if (launcher != null) {
            launcher.stop();
            launcher = null;
        }
    }

    /**
     * The base address of the REST resources, from {@code etc/org.ops4j.pax.web.cfg}.
     */
    public static String restBase() throws IOException {
        Properties http = new Properties();
        try (Reader reader = Files.newBufferedReader(Path.of("etc", "org.ops4j.pax.web.cfg"))) {
            http.load(reader);
        }
        return "http://" + http.getProperty("org.ops4j.pax.web.listening.addresses").trim() + ":"
                + http.getProperty("org.osgi.service.http.port").trim() + CoreActivator.REST_PATH;
    }

    public static <T> T service(Class<T> serviceClass) throws Exception {
        try (BpcServicesTracker<T> tracker = new BpcServicesTracker<>(get().getBundleContext(), serviceClass)) {
            return tracker.getService(30);
        }
    }

    /**
     * The current identity provider, once the core module has built it.
     */
    public static IdentityProvider identityProvider() throws Exception {
        CoreModule core = (CoreModule) service(ModuleManager.class).getModuleById(CoreModule.MODULE_ID);
        for (int i = 0; i < 300 && core.getIdentityProvider() == null; i++) {
            Thread.sleep(100);
        }
        return core.getIdentityProvider();
    }
}
