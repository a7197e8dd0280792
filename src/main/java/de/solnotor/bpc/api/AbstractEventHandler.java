/*
 * Gives every module event handler the same flow: EventAdmin calls handleEvent, which asks
 * canProcessEvent and only then runs processEvent, logging any runtime failure instead of letting
 * it reach the event dispatcher.
 */
package de.solnotor.bpc.api;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.osgi.service.event.Event;
import org.osgi.service.event.EventHandler;

/**
 * Handles the program's module events (see {@link EventRegistration}).
 */
public abstract class AbstractEventHandler implements EventHandler {

    private static final Logger LOGGER = LogManager.getLogger(AbstractEventHandler.class);

    @Override
    public void handleEvent(Event event) {
        try {
            if (canProcessEvent(event)) {
                processEvent(event);
            }
        } catch (RuntimeException ex) {
            LOGGER.error("{} failed to process the event {}.", getClass().getName(), event.getTopic(), ex);
        }
    }

    /**
     * Accepts every event by default; subclasses override it to skip events before processEvent
     * runs.
     */
    protected boolean canProcessEvent(Event event) {
        return true;
    }

    protected abstract void processEvent(Event event);
}
