/*
 * Answers FrameworkUtil's bundle lookups for classes loaded from the class path beside the
 * embedded framework. Until setBundle gives it the system bundle, every lookup returns empty.
 * After that, only classes whose names start with "de.solnotor.bpc." map to it, and all other
 * classes are left to other helpers.
 */
package de.solnotor.bpc.core;

import java.util.Optional;

import org.osgi.framework.Bundle;
import org.osgi.framework.connect.FrameworkUtilHelper;

/**
 * Lets {@code FrameworkUtil.getBundle(...)} answer for the program's classes, which are loaded from
 * the class path beside the embedded framework: they belong to its system bundle.
 */
public class BpcFrameworkUtilHelper implements FrameworkUtilHelper {

    /**
     * Static and volatile so that a bundle set on the starting thread is seen by helper instances
     * on any thread.
     */
    private static volatile Bundle bundle;

    static void setBundle(Bundle systemBundle) {
        bundle = systemBundle;
    }

    @Override
    public Optional<Bundle> getBundle(Class<?> classFromBundle) {
        // Read once into a local so that the null check and the returned value see the same
        // bundle.
        Bundle current = bundle;
        // E.g. a library class such as a Jackson class gets empty here, as does every class before
        // setBundle is called.
        if (current == null || !classFromBundle.getName().startsWith("de.solnotor.bpc.")) {
            return Optional.empty();
        }
        return Optional.of(current);
    }
}
