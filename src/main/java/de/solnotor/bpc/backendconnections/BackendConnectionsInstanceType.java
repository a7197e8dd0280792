/*
 * One kind of backend connection, keyed by getName, which supplies the default settings for new
 * instances of that kind.
 */
package de.solnotor.bpc.backendconnections;

import de.solnotor.bpc.api.ModuleConfiguration;

/**
 * A kind of backend connection, with the default settings of its instances.
 */
public interface BackendConnectionsInstanceType {

    String getName();

    ModuleConfiguration getDefaultInstanceConfiguration(String moduleId);
}
