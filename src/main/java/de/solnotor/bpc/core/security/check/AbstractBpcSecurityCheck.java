/*
 * Wires a concrete security check into OSGi. The constructor subscribes to the core module's
 * loaded event, then registers a configuration receiver and the Check service. Configuration can
 * arrive at any time and is always stored through setProperties, but modified is called only once
 * the ready flag is set. The ready and shutdown flags gate both callbacks, so neither fires
 * coreReady or modified after shutdownService.
 */
package de.solnotor.bpc.core.security.check;

import de.solnotor.bpc.api.AbstractBackendModuleLoadedAndAutoCreateModuleInstancesDoneEventHandler;
import de.solnotor.bpc.api.BpcService;
import de.solnotor.bpc.api.BpcServicesTracker;
import de.solnotor.bpc.api.EventRegistration;
import de.solnotor.bpc.api.Module;
import de.solnotor.bpc.api.security.AbstractCheck;
import de.solnotor.bpc.api.security.Check;
import de.solnotor.bpc.api.security.CheckResultStorageService;
import de.solnotor.bpc.core.CoreModule;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Dictionary;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import org.osgi.framework.BundleContext;
import org.osgi.framework.Constants;
import org.osgi.framework.ServiceRegistration;
import org.osgi.service.cm.ConfigurationAdmin;
import org.osgi.service.cm.ManagedService;

/**
 * Base of the program's security checks. It registers the check as a {@link Check} service with
 * its identifier and as a ManagedService of {@value #CHECKS_PID}, whose properties it hands to
 * {@link #modified(Map)}. {@link #coreReady()} is called once, on the event that the core module
 * is loaded: the check must therefore be created before the modules are loaded.
 */
public abstract class AbstractBpcSecurityCheck extends AbstractCheck implements BpcService {

    public static final String CHECKS_PID = "de.solnotor.bpc.core.security.checks";

    protected final BundleContext bundleContext;
    protected final EventRegistration eventRegistration;
    protected final BpcServicesTracker<CheckResultStorageService> checkResultStorageServiceTracker;
    protected final BpcServicesTracker<ConfigurationAdmin> configurationAdminTracker;

    /**
     * Holds both service registrations so that shutdownService can unregister them.
     */
    private final List<ServiceRegistration<?>> registrations = new ArrayList<>();
    /**
     * Set once, by the first core-loaded event. compareAndSet keeps coreReady from running twice
     * if the event arrives again or concurrently.
     */
    private final AtomicBoolean ready = new AtomicBoolean();
    /**
     * Volatile so the event and configuration threads see the write made in shutdownService.
     */
    private volatile boolean shutdown;

    protected AbstractBpcSecurityCheck(BundleContext bundleContext) {
        this.bundleContext = bundleContext;
        this.eventRegistration = new EventRegistration(bundleContext);
        this.checkResultStorageServiceTracker = new BpcServicesTracker<>(bundleContext, CheckResultStorageService.class);
        this.configurationAdminTracker = new BpcServicesTracker<>(bundleContext, ConfigurationAdmin.class);

        eventRegistration.forBackendModuleLoadedAndAutoCreateModuleInstancesDoneEvents(CoreModule.MODULE_ID,
                new AbstractBackendModuleLoadedAndAutoCreateModuleInstancesDoneEventHandler() {
                    @Override
                    public void processModule(Module module) {
                        if (!shutdown && ready.compareAndSet(false, true)) {
                            coreReady();
                        }
                    }
                });
        // ConfigurationAdmin calls updated with null when no configuration exists yet;
        // configurationUpdated treats that as an empty map.
        ManagedService configurationReceiver = this::configurationUpdated;
        registrations.add(bundleContext.registerService(ManagedService.class, configurationReceiver,
                new Hashtable<>(Map.of(Constants.SERVICE_PID, CHECKS_PID))));
        // getIdentifier runs here, inside the superclass constructor and before subclass fields
        // are initialised, so it must not depend on them.
        registrations.add(bundleContext.registerService(Check.class, this,
                new Hashtable<>(Map.of(Check.CHECK_IDENTIFIER, getIdentifier()))));
    }

    /**
     * Runs the check for the first time; the module manager and the core module are there.
     */
    protected abstract void coreReady();

    private void configurationUpdated(Dictionary<String, ?> properties) {
        Map<String, Object> map = new HashMap<>();
        if (properties != null) {
            // Copies the dictionary into a HashMap. A null dictionary leaves the map empty, so the
            // stored properties are cleared rather than kept.
            Collections.list(properties.keys()).forEach(key -> map.put(key, properties.get(key)));
        }
        setProperties(map);
        // Before the core is ready, new properties are only stored; modified runs only for updates
        // that arrive once the ready flag is set.
        if (ready.get() && !shutdown) {
            modified(getProperties());
        }
    }

    protected boolean isShutdown() {
        return shutdown;
    }

    @Override
    public BundleContext getBundleContext() {
        return bundleContext;
    }

    @Override
    public void shutdownService() {
        // Set first, so callbacks that arrive from now on skip coreReady and modified.
        shutdown = true;
        eventRegistration.unregisterAllEventHandler();
        // Unregisters the configuration receiver and the Check service, then clears the list so a
        // second call has nothing left to unregister.
        registrations.forEach(registration -> BpcService.unregister(bundleContext, registration, null));
        registrations.clear();
        // Stops the service trackers associated with this instance.
        BpcServicesTracker.stopAll(this);
    }
}
