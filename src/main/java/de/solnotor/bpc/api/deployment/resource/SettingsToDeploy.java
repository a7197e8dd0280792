/*
 * Holds the delete operations and the settings to write, the latter both as a list and as a
 * Settings object, plus the ids of the modules they touch.
 */
package de.solnotor.bpc.api.deployment.resource;

import de.solnotor.bpc.api.Setting;
import de.solnotor.bpc.api.Settings;

import java.util.List;
import java.util.Set;

/**
 * The settings part of a deployment export: what is deleted and what is updated or created.
 */
public interface SettingsToDeploy {

    boolean hasDeleteSettingOperations();

    List<DeleteSettingOperation> getDeleteSettingOperations();

    boolean hasSettingsToUpdateOrCreate();

    List<Setting> getListOfSettingsToUpdateOrCreate();

    Settings getSettingsToUpdateOrCreate();

    Set<String> getRelatedModuleIDs();
}
