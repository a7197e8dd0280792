/*
 * Holds who started a deployment (source, BPC name and server UUID) as values fixed at
 * construction, and renders them for log lines.
 */
package de.solnotor.bpc.core.deployment;

import de.solnotor.bpc.api.deployment.DeploymentInitiator;

public class DeploymentInitiatorImpl implements DeploymentInitiator {

    private final String source;
    private final String bpcName;
    private final String serverUUID;

    public DeploymentInitiatorImpl(String source, String bpcName, String serverUUID) {
        this.source = source;
        this.bpcName = bpcName;
        this.serverUUID = serverUUID;
    }

    @Override
    public String getSource() {
        return source;
    }

    @Override
    public String getBpcName() {
        return bpcName;
    }

    @Override
    public String getServerUUID() {
        return serverUUID;
    }

    @Override
    public String toString() {
        // Null fields print as "null"; e.g. source "ui", bpcName "test" and serverUUID "u1" give
        // "ui on test (u1)".
        return source + " on " + bpcName + " (" + serverUUID + ")";
    }
}
