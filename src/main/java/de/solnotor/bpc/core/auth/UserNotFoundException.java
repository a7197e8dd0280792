/*
 * Identity-manager error for a missing user, built from the core error code IM_USER_NOT_FOUND and
 * its message key.
 */
package de.solnotor.bpc.core.auth;

import de.solnotor.bpc.api.identityManagement.IdentityManagerException;
import de.solnotor.bpc.core.exception.CoreErrorCode;
import de.solnotor.bpc.util.MapUtil;

/**
 * Thrown when no user has the given id; the id is passed as "userId".
 */
public class UserNotFoundException extends IdentityManagerException {
	public UserNotFoundException(String userId) {
		super(CoreErrorCode.IM_USER_NOT_FOUND, "CORE_ERROR_IDENTITY_PROVIDER_USER_NOT_FOUND",
				MapUtil.mapOf("userId", userId));
	}
}
