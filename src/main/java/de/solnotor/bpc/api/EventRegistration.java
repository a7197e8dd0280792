/*
 * Wraps EventAdmin subscription: each for... method builds an LDAP filter on the event properties
 * and registers the handler as an EventHandler service for one topic, keeping the registration in
 * a shared list. unregisterAllEventHandler ends them all. register and unregisterAllEventHandler
 * are synchronized on the instance, so the list is never changed by both at once.
 */
package de.solnotor.bpc.api;

import de.solnotor.bpc.api.exception.ModuleNotFoundException;

import java.util.ArrayList;
import java.util.Dictionary;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;
import org.osgi.framework.ServiceRegistration;
import org.osgi.service.event.Event;
import org.osgi.service.event.EventConstants;
import org.osgi.service.event.EventHandler;

/**
 * Registers handlers for the module events that the module manager posts on EventAdmin, and
 * unregisters them all again.
 */
public class EventRegistration {

    public static final String TOPIC_MODULE_LOADED = "de/solnotor/bpc/module/LOADED_AND_AUTO_CREATE_DONE";
    public static final String TOPIC_SETTING_UPDATED = "de/solnotor/bpc/module/SETTING_UPDATED";
    public static final String TOPIC_INSTANCE_CREATED = "de/solnotor/bpc/module/instance/CREATED";
    public static final String TOPIC_INSTANCE_UPDATED = "de/solnotor/bpc/module/instance/UPDATED";
    public static final String TOPIC_INSTANCE_DELETED = "de/solnotor/bpc/module/instance/DELETED";

    public static final String PROPERTY_MODULE_ID = "moduleId";
    public static final String PROPERTY_MODULE_INSTANCE_ID = "moduleInstanceId";
    public static final String PROPERTY_INSTANCE_TYPE = "instanceType";
    public static final String PROPERTY_SETTING_NAME = "settingName";
    public static final String PROPERTY_SETTING = "setting";
    public static final String PROPERTY_MODULE = "module";

    private final BundleContext bundleContext;
    /**
     * Every registration made through this instance; only unregisterAllEventHandler empties it.
     */
    private final List<ServiceRegistration<EventHandler>> registrations = new ArrayList<>();

    public EventRegistration(BundleContext bundleContext) {
        this.bundleContext = bundleContext;
    }

    /**
     * The handler also runs at once when the module is already loaded.
     */
    public void forBackendModuleLoadedAndAutoCreateModuleInstancesDoneEvents(String moduleId,
            AbstractBackendModuleLoadedAndAutoCreateModuleInstancesDoneEventHandler handler) {
        // Registering before the lookup means a load that happens in between is still delivered as
        // an event; in that case the handler can run twice.
        register(TOPIC_MODULE_LOADED, filter(PROPERTY_MODULE_ID, moduleId), handler);
        ServiceReference<ModuleManager> reference = bundleContext.getServiceReference(ModuleManager.class);
        if (reference != null) {
            try {
                Module module = bundleContext.getService(reference).getModuleById(moduleId);
                // Builds an event with this topic and the moduleId and module properties the
                // handler reads, and calls the handler directly on the current thread.
                handler.handleEvent(new Event(TOPIC_MODULE_LOADED, Map.of(PROPERTY_MODULE_ID, moduleId, PROPERTY_MODULE, module)));
            } catch (ModuleNotFoundException ex) {
                // not loaded yet: the event will come
            } finally {
                // Releases the service use taken by getService, also when the module is not found.
                bundleContext.ungetService(reference);
            }
        }
    }

    public void forModuleUpdatedEvents(String moduleId, String settingName, AbstractSettingUpdatedEventHandler handler) {
        // Example: module "m1" and setting "s" give (&(moduleId=m1)(settingName=s)).
        register(TOPIC_SETTING_UPDATED, "(&" + filter(PROPERTY_MODULE_ID, moduleId)
                + filter(PROPERTY_SETTING_NAME, settingName) + ")", handler);
    }

    public void forModuleInstanceCreatedEvents(String moduleId, String instanceType, AbstractEventHandler handler) {
        register(TOPIC_INSTANCE_CREATED, instanceFilter(moduleId, instanceType), handler);
    }

    public void forModuleInstanceUpdatedEvents(String moduleId, String instanceType, AbstractEventHandler handler) {
        register(TOPIC_INSTANCE_UPDATED, instanceFilter(moduleId, instanceType), handler);
    }

    public void forModuleInstanceDeletedEvents(String moduleId, String instanceType, AbstractEventHandler handler) {
        register(TOPIC_INSTANCE_DELETED, instanceFilter(moduleId, instanceType), handler);
    }

    public synchronized void unregisterAllEventHandler() {
        // Each unregister ignores registrations that are already gone, so this also works after
        // the framework has stopped.
        registrations.forEach(registration -> BpcService.unregister(bundleContext, registration, EventHandler.class));
        // Clearing makes a second call do nothing.
        registrations.clear();
    }

    private synchronized void register(String topic, String filter, EventHandler handler) {
        // Hashtable is used because registerService takes a Dictionary.
        Dictionary<String, Object> properties = new Hashtable<>();
        // EventAdmin delivers only events of this topic that also match the filter.
        properties.put(EventConstants.EVENT_TOPIC, topic);
        properties.put(EventConstants.EVENT_FILTER, filter);
        registrations.add(bundleContext.registerService(EventHandler.class, handler, properties));
    }

    private static String instanceFilter(String moduleId, String instanceType) {
        return "(&" + filter(PROPERTY_MODULE_ID, moduleId) + filter(PROPERTY_INSTANCE_TYPE, instanceType) + ")";
    }

    private static String filter(String key, String value) {
        // Escapes backslash, '*', '(' and ')' with a backslash so the value matches literally;
        // e.g. key moduleId with value "a*b" gives (moduleId=a\*b). The value must not be null.
        return "(" + key + "=" + value.replaceAll("([\\\\*()])", "\\\\$1") + ")";
    }
}
