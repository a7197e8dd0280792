/*
 * Records user actions through SystemAuditLog.write under the category user, with the session's
 * login name in the user field. A null session leaves that field null instead of failing.
 */
package de.solnotor.bpc.api.auditlog;

import de.solnotor.bpc.api.auth.UserSession;

/**
 * Audit entries of what a user did, written to the {@code bpc-auditlog} index.
 */
public final class UserAuditLog {

    private UserAuditLog() {
    }

    public static void info(UserSession userSession, String action, String message) {
        info(userSession, action, message, null, null);
    }

    /**
     * With the value before and after the change, either of which may be null.
     */
    public static void info(UserSession userSession, String action, String message, Object oldValue, Object newValue) {
        SystemAuditLog.write("INFO", "user", userSession == null ? null : userSession.getLoginName(), action, message,
                oldValue, newValue);
    }
}
