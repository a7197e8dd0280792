package de.solnotor.bpc.flow;

import de.solnotor.bpc.module.AbstractModule;

/**
 * The flow module, id {@code flow}: one instance per flow server.
 */
public class FlowModule extends AbstractModule {

    public static final String MODULE_ID = "flow";

    public FlowModule() {
        super(MODULE_ID);
    }
}
