/*
 * Describes the setting changes of a deployment: delete operations read from the JSON key "delete"
 * and settings to create or update read from "updateOrCreate". Both lists may be null, and the
 * has-methods treat null and empty the same way. getRelatedModuleIDs merges the module IDs from
 * both lists into one set. getSettingsToUpdateOrCreate wraps the raw list in a new SettingsImpl on
 * each call.
 */
package de.solnotor.bpc.core.deployment.resource;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

import de.solnotor.bpc.api.Setting;
import de.solnotor.bpc.api.Settings;
import de.solnotor.bpc.api.deployment.resource.DeleteSettingOperation;
import de.solnotor.bpc.api.deployment.resource.SettingsToDeploy;
import de.solnotor.bpc.core.SettingsImpl;
import de.solnotor.bpc.module.simple.SimpleSettingImpl;

import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

@JsonIgnoreProperties(ignoreUnknown = true)
public class SettingsToDeployImpl implements SettingsToDeploy {

    private static final Logger LOGGER = LogManager.getLogger(SettingsToDeployImpl.class);

    /**
     * Each JSON element is built as DeleteSettingOperationImpl, because the list is typed by the
     * interface.
     */
    @JsonProperty("delete")
    @JsonDeserialize(contentAs = DeleteSettingOperationImpl.class)
    private List<DeleteSettingOperation> deleteSettingOperations;

    /**
     * Each element is built as SimpleSettingImpl for the same reason.
     */
    @JsonProperty("updateOrCreate")
    @JsonDeserialize(contentAs = SimpleSettingImpl.class)
    private List<Setting> settingsToUpdateOrCreate;

    // default constructor needed for Jackson
    private SettingsToDeployImpl() {
    }

    /**
     * Both lists are kept as passed; either may be null.
     */
    public SettingsToDeployImpl(List<DeleteSettingOperation> deleteSettingOperations, List<Setting> settingsToUpdateOrCreate) {
        this.deleteSettingOperations = deleteSettingOperations;
        this.settingsToUpdateOrCreate = settingsToUpdateOrCreate;
    }

    @JsonIgnore
    @Override
    public boolean hasDeleteSettingOperations() {
        return deleteSettingOperations != null && !deleteSettingOperations.isEmpty();
    }

    @Override
    public List<DeleteSettingOperation> getDeleteSettingOperations() {
        return deleteSettingOperations;
    }

    @JsonIgnore
    @Override
    public boolean hasSettingsToUpdateOrCreate() {
        return settingsToUpdateOrCreate != null && !settingsToUpdateOrCreate.isEmpty();
    }

    @Override
    public List<Setting> getListOfSettingsToUpdateOrCreate() {
        return settingsToUpdateOrCreate;
    }

    @JsonIgnore
    @Override
    public Settings getSettingsToUpdateOrCreate() {
        // A fresh SettingsImpl is made on every call from the raw list, which may be null; nothing
        // is cached.
        return new SettingsImpl(settingsToUpdateOrCreate);
    }

    @JsonIgnore
    @Override
    public Set<String> getRelatedModuleIDs() {
        LOGGER.info("getRelatedModuleIDs");
        // The HashSet removes duplicates and has no defined order: two deletes and one update, all
        // in module "a", give just {"a"}.
        Set<String> result = new HashSet<>();
        // Related moduleIDs for DeleteSettingsOperations
        if (hasDeleteSettingOperations()) {
            // The has-check runs first because iterating a null list would throw a
            // NullPointerException.
            for (DeleteSettingOperation deleteSettingOperation : getDeleteSettingOperations()) {
                result.add(deleteSettingOperation.getModuleId());
            }
        }
        // Related moduleIDs for Settings to update or Create
        if (hasSettingsToUpdateOrCreate()) {
            for (Setting settingToUpdateOrCreate : getListOfSettingsToUpdateOrCreate()) {
                result.add(settingToUpdateOrCreate.getModuleId());
            }
        }
        return result;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Comparing exact classes makes a subclass instance never equal to this class.
        if (o == null || getClass() != o.getClass()) return false;
        SettingsToDeployImpl that = (SettingsToDeployImpl) o;
        return Objects.equals(deleteSettingOperations, that.deleteSettingOperations) && Objects.equals(settingsToUpdateOrCreate, that.settingsToUpdateOrCreate);
    }

    @Override
    public int hashCode() {
        // Hashes the same two lists that equals compares.
        return Objects.hash(deleteSettingOperations, settingsToUpdateOrCreate);
    }

    @Override
    public String toString() {
        return "SettingsToDeployImpl{" +
                "deleteSettingOperations=" + deleteSettingOperations +
                ", settingsToUpdateOrCreate=" + settingsToUpdateOrCreate +
                '}';
    }
}
