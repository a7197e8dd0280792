/*
 * importDeployment is the only entry point; it logs the caller and initiator, then works through
 * the module manager and backup manager given at construction. Each delete first probes the
 * instance so that missing ones are skipped, and the settings to create or update are grouped by
 * module id before being passed on one module at a time. A failure ends the import at that step
 * and leaves the earlier steps applied, since nothing here rolls back.
 */
package de.solnotor.bpc.core.deployment;

import de.solnotor.bpc.api.BackupManager;
import de.solnotor.bpc.api.Setting;
import de.solnotor.bpc.api.SystemException;
import de.solnotor.bpc.api.auth.UserSession;
import de.solnotor.bpc.api.deployment.DeploymentInitiator;
import de.solnotor.bpc.api.deployment.DeploymentManager;
import de.solnotor.bpc.api.deployment.resource.DeleteSettingOperation;
import de.solnotor.bpc.api.deployment.resource.DeploymentData;
import de.solnotor.bpc.api.deployment.resource.SettingsToDeploy;
import de.solnotor.bpc.api.exception.ModuleInstanceNotFoundException;
import de.solnotor.bpc.api.exception.OpenSearchRelatedException;
import de.solnotor.bpc.core.ModuleManagerImpl;
import de.solnotor.bpc.module.AbstractModule;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.opensearch.OpenSearchException;

/**
 * Imports the settings part of a deployment export into the settings store: a backup of the
 * {@code bpc-configuration} index first, then the delete operations, then the settings, module by
 * module.
 */
public class DeploymentManagerImpl implements DeploymentManager {

    private static final Logger LOGGER = LogManager.getLogger(DeploymentManagerImpl.class);

    private final ModuleManagerImpl moduleManager;
    private final BackupManager backupManager;

    public DeploymentManagerImpl(ModuleManagerImpl moduleManager, BackupManager backupManager) {
        this.moduleManager = moduleManager;
        this.backupManager = backupManager;
    }

    @Override
    public void importDeployment(UserSession userSession, DeploymentInitiator initiator, DeploymentData deploymentData,
            boolean interactive, boolean validate) throws SystemException {
        LOGGER.info("Deployment import by '{}', {}: {}", userSession.getLoginName(), initiator, deploymentData);
        if (!deploymentData.isSkipBackup()) {
            try {
                // Only the configuration index goes into the backup, named "deployment"; whatever
                // createBackup returns is logged.
                LOGGER.info("Backup '{}' taken before the import.",
                        backupManager.createBackup("deployment", List.of(ModuleManagerImpl.CONFIGURATION_INDEX)));
            } catch (IOException | OpenSearchException ex) {
                // IO and OpenSearch failures both become an OpenSearchRelatedException, so no
                // setting is touched when the backup fails.
                throw new OpenSearchRelatedException(ex);
            }
        }
        // A deployment that carries no settings ends here, after the optional backup.
        if (!deploymentData.hasSettingsToDeploy()) {
            return;
        }
        SettingsToDeploy settingsToDeploy = deploymentData.getSettingsToDeploy();
        // Deletes run before any update or creation, in the order the export lists them.
        if (settingsToDeploy.hasDeleteSettingOperations()) {
            for (DeleteSettingOperation operation : settingsToDeploy.getDeleteSettingOperations()) {
                delete(operation);
            }
        }
        if (settingsToDeploy.hasSettingsToUpdateOrCreate()) {
            // LinkedHashMap keeps modules in the order their first setting appears; e.g. settings
            // A1, B1, A2 give two calls, [A1, A2] for module A, then [B1].
            Map<String, List<Setting>> byModule = new LinkedHashMap<>();
            for (Setting setting : settingsToDeploy.getSettingsToUpdateOrCreate().getSettings()) {
                byModule.computeIfAbsent(setting.getModuleId(), moduleId -> new ArrayList<>()).add(setting);
            }
            for (List<Setting> settingsOfModule : byModule.values()) {
                // One call per module, with validate passed through; a failing module stops the
                // loop, so later modules stay unchanged.
                moduleManager.updateSettings(settingsOfModule, validate);
            }
        }
    }

    /**
     * Deletes the instance; one that is already gone is skipped.
     */
    private void delete(DeleteSettingOperation operation) throws SystemException {
        // Looks the instance up only to learn whether it exists; a module that is not an
        // AbstractModule fails here with ClassCastException.
        try {
            ((AbstractModule) moduleManager.getModuleById(operation.getModuleId())).getModuleInstanceById(operation.getInstanceId());
        } catch (ModuleInstanceNotFoundException ex) {
            // A missing instance is logged and skipped, so running the same deployment again does
            // not fail on deletes already done.
            LOGGER.info("Nothing to delete for {}.", operation);
            return;
        }
        moduleManager.deleteModuleInstance(operation.getModuleId(), operation.getInstanceId());
    }
}
