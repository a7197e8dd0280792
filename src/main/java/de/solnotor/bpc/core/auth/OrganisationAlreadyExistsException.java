/*
 * Identity-manager exception raised for an organisation name that already exists, carrying the
 * core error code, a message key and the name as "orgName".
 */
package de.solnotor.bpc.core.auth;

import de.solnotor.bpc.api.identityManagement.IdentityManagerException;
import de.solnotor.bpc.core.exception.CoreErrorCode;
import de.solnotor.bpc.util.MapUtil;

public class OrganisationAlreadyExistsException extends IdentityManagerException {
	public OrganisationAlreadyExistsException(String orgName) {
		super(CoreErrorCode.IM_ORG_ALREADY_EXISTS, "CORE_ERROR_IDENTITY_PROVIDER_ORGANISATION_ALREADY_EXISTS",
				MapUtil.mapOf("orgName", orgName));
	}
}
