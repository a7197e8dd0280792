/*
 * Reports licence details as a map that is always empty.
 */
package de.solnotor.bpc.core.license;

import java.util.Map;

/**
 * The licence of this installation. No licence can be verified here, so there is none: the
 * details are empty, and nothing that asks for a licence gets one.
 */
public class LicenseService {

    /**
     * The details of the verified licence; empty, since there is none.
     */
    public Map<String, Object> getLicenseDetails() {
        // Map.of() is immutable, so callers cannot add details to it.
        return Map.of();
    }
}
