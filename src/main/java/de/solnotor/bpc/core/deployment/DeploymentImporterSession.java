/*
 * Supplies a fixed session for imports run by the program itself: each instance gets a random
 * session id, a constant login name, no personal data or expiry, and empty organisation, role and
 * right sets.
 */
package de.solnotor.bpc.core.deployment;

import de.solnotor.bpc.api.auth.Organisation;
import de.solnotor.bpc.api.auth.Right;
import de.solnotor.bpc.api.auth.Role;
import de.solnotor.bpc.api.auth.UserSession;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * The session of the program itself under which the deployment importer imports.
 */
public class DeploymentImporterSession implements UserSession {

    private final String sessionId = UUID.randomUUID().toString();
    /**
     * Handed out as is by getSensitiveCustomData, so callers read and change this instance's own
     * map; HashMap, so there is no guard for concurrent use.
     */
    private final Map<String, Object> sensitiveCustomData = new HashMap<>();

    @Override
    public String getSessionId() {
        return sessionId;
    }

    @Override
    public String getLoginName() {
        // The same name for every instance; only the session id tells two importer sessions apart.
        return "deployment-importer";
    }

    @Override
    public String getFirstName() {
        return null;
    }

    @Override
    public String getLastName() {
        return null;
    }

    @Override
    public String getEmail() {
        return null;
    }

    @Override
    public Date getExpirationDate() {
        return null;
    }

    @Override
    public Set<Organisation> getOrganisations() {
        return Set.of();
    }

    @Override
    public Set<Role> getRoles() {
        return Set.of();
    }

    @Override
    public Set<Right> getRights() {
        return Set.of();
    }

    @Override
    public Map<String, Object> getSensitiveCustomData() {
        return sensitiveCustomData;
    }

    /**
     * Holds nothing to release, so after destroy the session still answers and keeps its data map.
     */
    @Override
    public void destroy() {
    }
}
