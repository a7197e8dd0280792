/*
 * Holds the parameters of one deployment request as a Jackson-bindable value object: the setting
 * changes, the bundle IDs, the index names, the block size for copying indices, the import method,
 * and flags for skipping backup and validation. Instances come either from the public
 * all-arguments constructor or from Jackson through the private no-argument constructor, where
 * field initializers supply defaults for omitted properties. The has-methods answer whether each
 * part has any work, and treat null and empty alike.
 */
package de.solnotor.bpc.core.deployment.resource;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

import de.solnotor.bpc.api.deployment.resource.DeploymentData;
import de.solnotor.bpc.api.deployment.resource.SettingsToDeploy;

import java.util.List;
import java.util.Objects;
import java.util.Set;

/**
 * Unknown JSON properties are skipped instead of making deserialization fail.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class DeploymentDataImpl implements DeploymentData {

    /**
     * The field is typed by the interface, so Jackson needs the concrete class named here to
     * instantiate it.
     */
    @JsonDeserialize(as = SettingsToDeployImpl.class)
    private SettingsToDeploy settingsToDeploy;
    /**
     * Elements keep whatever Number subtype the deserializer or caller supplies, so comparisons go
     * through Number equality, not numeric value.
     */
    private List<Number> bundleIDs;
    private Set<String> indices;
    /**
     * These initial values apply only when JSON omits the property; the public constructor always
     * overwrites them.
     */
    private int copyIndexBlockSize = 2500;
    private boolean skipBackup = false;

    /**
     * The public constructor can replace this default with null, since it assigns its argument
     * without checking.
     */
    private SettingsImportMethod settingsImportMethod = SettingsImportMethod.ModuleByModule;
    private boolean skipValidation = false;

    // default constructor needed for Jackson
    private DeploymentDataImpl() {
    }

    /**
     * All arguments are stored as given, with no copying or null checks, so callers share the
     * collections they pass in.
     */
    public DeploymentDataImpl(SettingsToDeploy settingsToDeploy, List<Number> bundleIDs, Set<String> indices,
                              int copyIndexBlockSize, boolean skipBackup, SettingsImportMethod settingsImportMethod,
                              boolean skipValidation) {
        this.settingsToDeploy = settingsToDeploy;
        this.bundleIDs = bundleIDs;
        this.indices = indices;
        this.copyIndexBlockSize = copyIndexBlockSize;
        this.skipBackup = skipBackup;
        this.settingsImportMethod = settingsImportMethod;
        this.skipValidation = skipValidation;
    }

    @Override
    public SettingsToDeploy getSettingsToDeploy() {
        return settingsToDeploy;
    }

    @Override
    public List<Number> getBundleIDs() {
        return bundleIDs;
    }

    @Override
    public Set<String> getIndices() {
        return indices;
    }

    @Override
    public int getCopyIndexBlockSize() {
        return copyIndexBlockSize;
    }

    @Override
    public boolean isSkipBackup() {
        return skipBackup;
    }

    @Override
    public SettingsImportMethod getSettingsImportMethod() {
        return settingsImportMethod;
    }

    @Override
    public boolean isSkipValidation() {
        return skipValidation;
    }

    @JsonIgnore
    @Override
    public boolean hasSettingsToDeploy() {
        // An existing but empty SettingsToDeploy counts as nothing to deploy: there must be at
        // least one delete or one update/create.
        return (settingsToDeploy != null && (settingsToDeploy.hasDeleteSettingOperations() || settingsToDeploy.hasSettingsToUpdateOrCreate()));
    }

    @JsonIgnore
    @Override
    public boolean hasBundlesToDeploy() {
        // A null list and an empty list both mean no bundles to deploy.
        return bundleIDs != null && !bundleIDs.isEmpty();
    }

    @JsonIgnore
    @Override
    public boolean hasIndicesToDeploy() {
        return indices != null && !indices.isEmpty();
    }

    @Override
    public boolean equals(Object o) {
        // instanceof also yields false for null and accepts subclass instances.
        if (!(o instanceof DeploymentDataImpl)) return false;
        DeploymentDataImpl that = (DeploymentDataImpl) o;
        // All seven fields take part; the bundle list compares element by element in order, while
        // the index set ignores order.
        return copyIndexBlockSize == that.copyIndexBlockSize && skipBackup == that.skipBackup && skipValidation == that.skipValidation && Objects.equals(settingsToDeploy, that.settingsToDeploy) && Objects.equals(bundleIDs, that.bundleIDs) && Objects.equals(indices, that.indices) && settingsImportMethod == that.settingsImportMethod;
    }

    @Override
    public int hashCode() {
        // Hashes the same seven fields that equals compares, so equal instances hash alike.
        return Objects.hash(settingsToDeploy, bundleIDs, indices, copyIndexBlockSize, skipBackup, skipValidation, settingsImportMethod);
    }

    @Override
    public String toString() {
        return "DeploymentDataImpl{" +
                "settingsToDeploy=" + settingsToDeploy +
                ", bundleIDs=" + bundleIDs +
                ", indices=" + indices +
                ", copyIndexBlockSize=" + copyIndexBlockSize +
                ", skipBackup=" + skipBackup +
                ", skipValidation=" + skipValidation +
                ", settingsImportMethod=" + settingsImportMethod +
                '}';
    }

}
