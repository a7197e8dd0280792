/*
 * Status of this server: the licensee, the user or administrator view of the status, a self-test
 * that throws on failure, and the health of the identity provider and of OpenSearch.
 */
package de.solnotor.bpc.api.service;

import de.solnotor.bpc.api.exception.ServiceNotFoundException;
import de.solnotor.bpc.api.response.BpcCustomerInfo;
import de.solnotor.bpc.api.response.BpcStatus;

/**
 * The status of this server and the health of what it depends on.
 */
public interface StatusService {

    /**
     * The licensee, or null when the licence names none.
     */
    BpcCustomerInfo getCustomerInfo() throws ServiceNotFoundException;

    /**
     * The status for an administrator when {@code fullInformation} is true, else for a user.
     */
    BpcStatus buildLocalStatus(boolean fullInformation) throws ServiceNotFoundException;

    /**
     * Throws when the status can't be built.
     */
    void testLocalStatus() throws ServiceNotFoundException;

    /**
     * Declares Exception, so callers handle a failed probe as well as a false answer.
     */
    boolean isIdentityProviderHealthy() throws Exception;

    boolean isOpenSearchHealthy();
}
