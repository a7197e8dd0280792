package de.solnotor.bpc.api.deployment;

import de.solnotor.bpc.api.SystemException;
import de.solnotor.bpc.api.auth.UserSession;
import de.solnotor.bpc.api.deployment.resource.DeploymentData;

/**
 * Imports deployment exports into the settings store.
 */
public interface DeploymentManager {

    /**
     * Backs the settings store up unless the data says to skip it, then applies the delete
     * operations and the settings, asking the setting validators when {@code validate} is true.
     *
     * @param interactive true when a user waits for the import; imports from the deploy folder pass false
     */
    void importDeployment(UserSession userSession, DeploymentInitiator initiator, DeploymentData deploymentData,
            boolean interactive, boolean validate) throws SystemException;
}
