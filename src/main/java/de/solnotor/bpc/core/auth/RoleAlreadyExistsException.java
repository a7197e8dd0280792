/*
 * Identity-manager exception raised for a role name that already exists, carrying the core error
 * code, a message key and the name as "roleName".
 */
package de.solnotor.bpc.core.auth;

import de.solnotor.bpc.api.identityManagement.IdentityManagerException;
import de.solnotor.bpc.core.exception.CoreErrorCode;
import de.solnotor.bpc.util.MapUtil;

public class RoleAlreadyExistsException extends IdentityManagerException {
	public RoleAlreadyExistsException(String roleName) {
		super(CoreErrorCode.IM_ROLE_ALREADY_EXISTS, "CORE_ERROR_IDENTITY_PROVIDER_ROLE_ALREADY_EXISTS",
				MapUtil.mapOf("roleName", roleName));
	}
}
