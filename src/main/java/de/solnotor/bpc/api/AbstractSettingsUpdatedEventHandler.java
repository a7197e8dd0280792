/*
 * Leaves processEvent abstract and public, so each subclass reads the event properties itself
 * within the shared error handling.
 */
package de.solnotor.bpc.api;

import org.osgi.service.event.Event;

/**
 * Handles the events of changed module instances; the event carries {@code moduleInstanceId} and,
 * when one setting changed, {@code settingName}.
 */
public abstract class AbstractSettingsUpdatedEventHandler extends AbstractEventHandler {

    @Override
    public abstract void processEvent(Event event);
}
