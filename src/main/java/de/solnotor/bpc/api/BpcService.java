/*
 * Declares the lifecycle of core services, plus a helper that ends a service registration without
 * failing.
 */
package de.solnotor.bpc.api;

import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceRegistration;

/**
 * A service that the core activator creates and registers; {@link #shutdownService()} is called
 * when the program stops.
 */
public interface BpcService {

    BundleContext getBundleContext();

    void shutdownService();

    /**
     * Unregisters the registration, if there is one and it is still registered.
     */
    static void unregister(BundleContext bundleContext, ServiceRegistration<?> registration, Class<?> serviceClass) {
        if (registration == null) {
            return;
        }
        // unregister throws IllegalStateException once a registration is gone, so a second call
        // with the same registration returns quietly.
        try {
            registration.unregister();
        } catch (IllegalStateException ex) {
            // already unregistered, e.g. because the framework stopped first
        }
    }
}
