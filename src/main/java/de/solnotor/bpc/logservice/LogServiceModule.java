/*
 * Registers the module with id logservice and takes all other behaviour, including plain
 * SimpleModuleInstance instances, from AbstractModule.
 */
package de.solnotor.bpc.logservice;

import de.solnotor.bpc.module.AbstractModule;

/**
 * The log service module, id {@code logservice}: one instance per log service.
 */
public class LogServiceModule extends AbstractModule {

    public static final String MODULE_ID = "logservice";

    public LogServiceModule() {
        super(MODULE_ID);
    }
}
