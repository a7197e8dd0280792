/*
 * Holds the ConfigAdmin properties of one PID and answers typed lookups from them. Both the
 * constructor and later ManagedService calls go through updated, so a null dictionary becomes an
 * empty one and every getter then returns its default.
 */
package de.solnotor.bpc.core;

import de.solnotor.bpc.api.CoreBundleConfiguration;

import java.util.Dictionary;
import java.util.Hashtable;

import org.osgi.service.cm.ManagedService;

/**
 * Reads the start configuration of the ConfigAdmin PID {@code de.solnotor.bpc.core}; registered as
 * a ManagedService as well, so later changes are seen.
 */
public class CoreBundleConfigurationImpl implements CoreBundleConfiguration, ManagedService {

    public static final String PID = "de.solnotor.bpc.core";
    private static final String PREFIX = PID + ".";

    /**
     * Volatile so that a dictionary replaced by updated on one thread is seen by getters on other
     * threads without locking.
     */
    private volatile Dictionary<String, ?> properties;

    public CoreBundleConfigurationImpl(Dictionary<String, ?> properties) {
        updated(properties);
    }

    @Override
    public void updated(Dictionary<String, ?> properties) {
        this.properties = properties == null ? new Hashtable<>() : properties;
    }

    private String get(String key, String defaultValue) {
        Object value = properties.get(PREFIX + key);
        // Keys carry the PID and a dot, so getCookieName looks up de.solnotor.bpc.core.cookieName;
        // blank values count as absent and other values are trimmed.
        return value == null || value.toString().isBlank() ? defaultValue : value.toString().trim();
    }

    @Override
    public String getCookieName() {
        return get("cookieName", "BPC_J_S");
    }

    @Override
    public String getBpcName() {
        return get("bpcName", "bpc");
    }

    @Override
    public String getServerUUID() {
        return get("serverUUID", null);
    }

    @Override
    public boolean isMaintenanceModeEnabled() {
        // Any text but true, in any case, gives false, so a mistyped value turns maintenance mode
        // off.
        return Boolean.parseBoolean(get("maintenanceMode", "false"));
    }

    @Override
    public String getOpenSearchUrl() {
        return get("openSearchUrl", null);
    }
}
