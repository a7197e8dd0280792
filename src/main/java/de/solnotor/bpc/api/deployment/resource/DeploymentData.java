/*
 * A read-only view of an export: the settings, bundle ids and indices it carries, a has-check for
 * each part, and flags for backup, validation and the settings import method.
 */
package de.solnotor.bpc.api.deployment.resource;

import java.util.List;
import java.util.Set;

/**
 * The content of a deployment export.
 */
public interface DeploymentData {

    /**
     * How the settings are applied: {@code ModuleByModule} stores the settings of one module after
     * the other.
     */
    enum SettingsImportMethod {
        ModuleByModule
    }

    SettingsToDeploy getSettingsToDeploy();

    List<Number> getBundleIDs();

    Set<String> getIndices();

    int getCopyIndexBlockSize();

    boolean isSkipBackup();

    SettingsImportMethod getSettingsImportMethod();

    boolean isSkipValidation();

    boolean hasSettingsToDeploy();

    boolean hasBundlesToDeploy();

    boolean hasIndicesToDeploy();
}
