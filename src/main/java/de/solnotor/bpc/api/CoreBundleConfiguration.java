/*
 * Exposes the start values as read-only getters, including the cookie name, server UUID,
 * maintenance flag and OpenSearch address.
 */
package de.solnotor.bpc.api;

/**
 * The program's start configuration, ConfigAdmin PID {@code de.solnotor.bpc.core}.
 */
public interface CoreBundleConfiguration {

    String getCookieName();

    String getBpcName();

    String getServerUUID();

    boolean isMaintenanceModeEnabled();

    String getOpenSearchUrl();
}
