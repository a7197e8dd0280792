/*
 * Exposes one file storage connection's settings as typed values by reading each setting from a
 * wrapped ModuleConfiguration, using a key constant from FileStorageInstanceType. The
 * configuration is either passed in directly or built from a settings map through
 * SimpleModuleConfig. Every getter reads it again on each call, so nothing is cached here. String
 * settings are asked for with an empty-string fallback and flags with a false fallback. The
 * storage type text is also mapped to a FileStorageTypes constant, and the Google service account
 * setting is turned back into JSON text.
 */
package de.solnotor.bpc.core.filestorage;

import com.fasterxml.jackson.databind.JsonNode;

import de.solnotor.bpc.api.ModuleConfiguration;
import de.solnotor.bpc.api.Setting;
import de.solnotor.bpc.api.filestorage.FileStorageConfiguration;
import de.solnotor.bpc.api.filestorage.exception.enums.FileStorageTypes;
import de.solnotor.bpc.core.opensearch.ModuleConfigurationImpl;
import de.solnotor.bpc.module.simple.SimpleModuleConfig;
import de.solnotor.bpc.util.JsonUtil;

import java.util.Map;

public class FileStorageConfigurationImpl implements FileStorageConfiguration {

    /**
     * The single source for every getter below; this class holds no other state.
     */
    private final ModuleConfiguration moduleConfiguration;

    /**
     * Wraps a raw settings map so that the same getters work whether or not a full module
     * configuration exists.
     */
    public FileStorageConfigurationImpl(Map<String, Setting> settings) {
        this.moduleConfiguration = new SimpleModuleConfig(settings);
    }

    public FileStorageConfigurationImpl(ModuleConfiguration moduleConfiguration) {
        this.moduleConfiguration = moduleConfiguration;
    }

    /**
     * An instance id is available only when the wrapped configuration is a
     * ModuleConfigurationImpl; any other implementation yields null, so callers must handle a
     * missing id.
     */
    public String getInstanceId() {
        if (this.moduleConfiguration instanceof ModuleConfigurationImpl) {
            return ((ModuleConfigurationImpl) this.moduleConfiguration).getInstanceId();
        }
        return null;
    }

    public ModuleConfiguration getModuleConfiguration() {
        return this.moduleConfiguration;
    }

    @Override
    public String getStorageType() {
        // Asked for with an empty-string fallback, which getStorageTypeEnum then maps to UNKNOWN.
        return moduleConfiguration.getSettingValue(FileStorageInstanceType.SETTING_FILE_STORAGE_TYPE).asString("");
    }

    @Override
    public FileStorageTypes getStorageTypeEnum() {
        FileStorageTypes storageType;
        // Matching is exact and case-sensitive: "s3" gives AWS_S3, while "S3" or an empty value
        // falls to the default and gives UNKNOWN.
        switch (getStorageType()) {
            case "s3" : {
                storageType = FileStorageTypes.AWS_S3;
                break;
            }
            case "azureBlobStorage" : {
                storageType = FileStorageTypes.AZURE_BLOB_STORAGE;
                break;
            }
            case "googleCloudStorage" : {
                storageType = FileStorageTypes.GOOGLE_CLOUD_STORAGE;
                break;
            }
            default: {
                storageType = FileStorageTypes.UNKNOWN;
                break;
            }
        }
        return storageType;
    }

    @Override
    public String getDefaultBucket() {
        return moduleConfiguration.getSettingValue(FileStorageInstanceType.SETTING_FILE_STORAGE_DEFAULT_BUCKET).asString("");
    }

    @Override
    public boolean isDownloadThroughBpcEnabled() {
        // The feature stays off unless the setting explicitly yields true.
        return moduleConfiguration.getSettingValue(FileStorageInstanceType.SETTING_FILE_STORAGE_DOWNLOADS_THROUGH_BPC).asBoolean(false);
    }

    @Override
    public String getAwsEndpointUrl() {
        return moduleConfiguration.getSettingValue(FileStorageInstanceType.SETTING_FILE_STORAGE_AWS_BASEURL).asString("");
    }

    @Override
    public String getAwsRegion() {
        return moduleConfiguration.getSettingValue(FileStorageInstanceType.SETTING_FILE_STORAGE_AWS_REGION).asString("");
    }

    @Override
    public boolean isAwsAutomaticAuth() {
        // Defaults to false, so the key and secret getters below are the credentials that apply
        // unless this is switched on.
        return moduleConfiguration.getSettingValue(FileStorageInstanceType.SETTING_FILE_STORAGE_AWS_AUTOMATIC_AUTH).asBoolean(false);
    }

    @Override
    public String getAwsCredentialsKey() {
        return moduleConfiguration.getSettingValue(FileStorageInstanceType.SETTING_FILE_STORAGE_AWS_CREDENTIALS_KEY).asString("");
    }

    @Override
    public String getAwsCredentialsSecret() {
        return moduleConfiguration.getSettingValue(FileStorageInstanceType.SETTING_FILE_STORAGE_AWS_CREDENTIALS_SECRET).asString("");
    }

    @Override
    public String getAzureEndpointUrl() {
        return moduleConfiguration.getSettingValue(FileStorageInstanceType.SETTING_FILE_STORAGE_AZURE_BASEURL).asString("");
    }

    @Override
    public String getAzureAccountName() {
        return moduleConfiguration.getSettingValue(FileStorageInstanceType.SETTING_FILE_STORAGE_AZURE_ACCOUNT_NAME).asString("");
    }

    @Override
    public String getAzureAccountKey() {
        return moduleConfiguration.getSettingValue(FileStorageInstanceType.SETTING_FILE_STORAGE_AZURE_ACCOUNT_KEY).asString("");
    }

    @Override
    public String getGoogleCloudProjectId() {
        return moduleConfiguration.getSettingValue(FileStorageInstanceType.SETTING_FILE_STORAGE_GOOGLE_CLOUD_PROJECT_ID).asString("");
    }

    @Override
    public String getGoogleCloudServiceAccountJson() {
        // This setting is read as a map, not as text; when no map is present the method returns
        // null, not the empty string the other getters fall back to.
        Map serviceAccountMap = moduleConfiguration.getSettingValue(FileStorageInstanceType.SETTING_FILE_STORAGE_GOOGLE_CLOUD_SERVICE_ACCOUNT_JSON).asMap();
        if (serviceAccountMap == null) {
            return null;
        }
        // Serialises the map into compact JSON text, so a map holding type=service_account comes
        // back as {"type":"service_account"}.
        JsonNode jsonNode = JsonUtil.convertMapToJsonNode(serviceAccountMap);
        return jsonNode.toString(); // return as json string
    }

    @Override
    public String getGoogleCloudHost() {
        return moduleConfiguration.getSettingValue(FileStorageInstanceType.SETTING_FILE_STORAGE_GOOGLE_CLOUD_HOST).asString("");
    }

}
