/*
 * Unpacks the Module carried in the event's "module" property and hands it to processModule, which
 * subclasses implement; a missing property arrives as null.
 */
package de.solnotor.bpc.api;

import org.osgi.service.event.Event;

/**
 * Runs once a module has been loaded and its instances have been auto-created.
 */
public abstract class AbstractBackendModuleLoadedAndAutoCreateModuleInstancesDoneEventHandler extends AbstractEventHandler {

    @Override
    protected void processEvent(Event event) {
        processModule((Module) event.getProperty(EventRegistration.PROPERTY_MODULE));
    }

    public abstract void processModule(Module module);
}
