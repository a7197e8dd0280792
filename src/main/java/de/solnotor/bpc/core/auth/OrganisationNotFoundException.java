/*
 * Identity-manager exception raised when no organisation has the given name, carrying the core
 * error code, a message key and the name as "orgName".
 */
package de.solnotor.bpc.core.auth;

import de.solnotor.bpc.api.identityManagement.IdentityManagerException;
import de.solnotor.bpc.core.exception.CoreErrorCode;
import de.solnotor.bpc.util.MapUtil;

public class OrganisationNotFoundException extends IdentityManagerException {
	public OrganisationNotFoundException(String orgName) {
		super(CoreErrorCode.IM_ORG_NOT_FOUND, "CORE_ERROR_IDENTITY_PROVIDER_ORGANISATION_NOT_FOUND",
				MapUtil.mapOf("orgName", orgName));
	}
}
