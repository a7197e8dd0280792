/*
 * Wraps an OSGi ServiceTracker for one service interface, so callers get the current service or a
 * ServiceNotFoundException instead of null. The tracker opens at construction and stays open until
 * close. stopAll finds every tracker an object keeps in its fields by reflection and closes them
 * all, so owners need not close each one by hand.
 */
package de.solnotor.bpc.api;

import de.solnotor.bpc.api.exception.ServiceNotFoundException;

import java.lang.reflect.Field;
import java.util.concurrent.TimeUnit;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.osgi.framework.BundleContext;
import org.osgi.util.tracker.ServiceTracker;

/**
 * Tracks the OSGi service registered under one interface and hands out the current one.
 */
public class BpcServicesTracker<T> implements AutoCloseable {

    private static final Logger LOGGER = LogManager.getLogger(BpcServicesTracker.class);

    private final Class<T> serviceClass;
    private final ServiceTracker<T, T> tracker;

    public BpcServicesTracker(BundleContext bundleContext, Class<T> serviceClass) {
        this.serviceClass = serviceClass;
        // A null customizer makes the tracker hold the service objects themselves.
        this.tracker = new ServiceTracker<>(bundleContext, serviceClass, null);
        // Opening here lets getService work right after construction; before open, a
        // ServiceTracker tracks nothing.
        this.tracker.open();
    }

    public T getService() throws ServiceNotFoundException {
        T service = tracker.getService();
        if (service == null) {
            throw new ServiceNotFoundException(serviceClass);
        }
        return service;
    }

    /**
     * Waits up to the given number of seconds for the service to be registered.
     */
    public T getService(int timeoutSeconds) throws ServiceNotFoundException {
        try {
            // Example: a timeout of 5 waits up to 5000 ms; a timeout of 0 makes waitForService
            // wait without limit.
            T service = tracker.waitForService(TimeUnit.SECONDS.toMillis(timeoutSeconds));
            if (service != null) {
                return service;
            }
        } catch (InterruptedException ex) {
            // Restores the interrupt flag so callers can still see it; the interrupt then ends as
            // a ServiceNotFoundException.
            Thread.currentThread().interrupt();
        }
        throw new ServiceNotFoundException(serviceClass);
    }

    @Override
    public void close() {
        tracker.close();
    }

    /**
     * Closes every tracker held in a field of the owner or of its superclasses.
     */
    public static void stopAll(Object owner) {
        if (owner == null) {
            return;
        }
        // Walks up the class chain because getDeclaredFields returns only the fields a class
        // declares itself, not inherited ones.
        for (Class<?> type = owner.getClass(); type != null; type = type.getSuperclass()) {
            for (Field field : type.getDeclaredFields()) {
                if (!BpcServicesTracker.class.isAssignableFrom(field.getType())) {
                    continue;
                }
                try {
                    // Needed to read private tracker fields.
                    field.setAccessible(true);
                    BpcServicesTracker<?> tracker = (BpcServicesTracker<?>) field.get(owner);
                    if (tracker != null) {
                        tracker.close();
                    }
                } catch (IllegalAccessException | RuntimeException ex) {
                    LOGGER.warn("Failed to close the tracker {} of {}.", field.getName(), type.getName(), ex);
                }
            }
        }
    }
}
