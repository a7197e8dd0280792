/*
 * Unpacks the Setting carried in the event's "setting" property and passes it to processSetting; a
 * missing property arrives as null.
 */
package de.solnotor.bpc.api;

import org.osgi.service.event.Event;

/**
 * Handles the change of one setting, handed over with the event.
 */
public abstract class AbstractSettingUpdatedEventHandler extends AbstractEventHandler {

    @Override
    protected void processEvent(Event event) {
        processSetting((Setting) event.getProperty(EventRegistration.PROPERTY_SETTING));
    }

    public abstract void processSetting(Setting setting);
}
