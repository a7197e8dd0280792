/*
 * Finds the deploy folder of Felix FileInstall by asking Configuration Admin for the file-install
 * configurations that set a directory. The service tracker is opened for this call only and closed
 * when the call ends.
 */
package de.solnotor.bpc.core.utils;

import de.solnotor.bpc.api.BpcServicesTracker;
import de.solnotor.bpc.api.exception.ServiceNotFoundException;

import java.io.File;
import java.io.IOException;

import org.osgi.framework.BundleContext;
import org.osgi.framework.InvalidSyntaxException;
import org.osgi.service.cm.Configuration;
import org.osgi.service.cm.ConfigurationAdmin;

public final class FelixFileinstallUtil {

    public static final String FILEINSTALL_DIR = "felix.fileinstall.dir";

    private FelixFileinstallUtil() {
    }

    /**
     * The folder named by {@value #FILEINSTALL_DIR} of the first file-install configuration
     * ({@code org.apache.felix.fileinstall-<name>.cfg} in etc/), created when it is missing.
     */
    public static File getDeployFolder(BundleContext bundleContext) throws ServiceNotFoundException, InvalidSyntaxException, IOException {
        // try-with-resources closes the tracker on every exit, including the IOExceptions thrown
        // below.
        try (BpcServicesTracker<ConfigurationAdmin> tracker = new BpcServicesTracker<>(bundleContext, ConfigurationAdmin.class)) {
            // LDAP filter: the pid starts with org.apache.felix.fileinstall and
            // felix.fileinstall.dir is set.
            Configuration[] configurations = tracker.getService()
                    .listConfigurations("(&(service.pid=org.apache.felix.fileinstall*)(" + FILEINSTALL_DIR + "=*))");
            // listConfigurations returns null, not an empty array, when nothing matches.
            if (configurations == null) {
                throw new IOException("No file-install configuration names a deploy folder.");
            }
            // Only the first match is used; when several match, Configuration Admin decides which
            // one comes first.
            File folder = new File(configurations[0].getProperties().get(FILEINSTALL_DIR).toString());
            // An existing directory is returned as it is; otherwise mkdirs creates it with any
            // missing parents, and a false result ends in an IOException.
            if (!folder.isDirectory() && !folder.mkdirs()) {
                throw new IOException("The deploy folder '" + folder + "' could not be created.");
            }
            return folder;
        }
    }
}
