/*
 * Three strings naming where an import came from and which server ran it.
 */
package de.solnotor.bpc.api.deployment;

/**
 * Who started a deployment import: the source and the server it ran on.
 */
public interface DeploymentInitiator {

    String getSource();

    String getBpcName();

    String getServerUUID();
}
