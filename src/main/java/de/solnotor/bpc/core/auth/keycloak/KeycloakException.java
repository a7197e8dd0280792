/*
 * Identity-manager error for the Keycloak calls, built from a core error code, a message key and
 * optionally the message parameters, e.g. the URL of a forbidden account update.
 */
package de.solnotor.bpc.core.auth.keycloak;

import de.solnotor.bpc.api.identityManagement.IdentityManagerException;
import de.solnotor.bpc.core.exception.CoreErrorCode;

import java.util.Map;

/**
 * A call to the Keycloak REST API that was refused or failed.
 */
public class KeycloakException extends IdentityManagerException {

    public KeycloakException(CoreErrorCode errorCode, String messageKey) {
        super(errorCode, messageKey);
    }

    public KeycloakException(CoreErrorCode errorCode, String messageKey, Map<String, Object> params) {
        super(errorCode, messageKey, params);
    }
}
