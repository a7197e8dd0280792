/*
 * Defines the "file_storage" backend connection instance type. It supplies the name that
 * identifies such instances and the setting keys that FileStorageConfigurationImpl reads.
 * getDefaultInstanceConfiguration builds a new configuration for a given module with no instance
 * id and the file_storage type. Its grouped, sortable settings are loaded from a JSON defaults
 * file inside the OSGi bundle that loaded this class. The key constants have to match the keys in
 * that file, or the getters will find nothing and fall back to their defaults.
 */
package de.solnotor.bpc.core.filestorage;

import de.solnotor.bpc.api.ModuleConfiguration;
import de.solnotor.bpc.backendconnections.BackendConnectionsInstanceType;
import de.solnotor.bpc.module.ModuleConfigurationBuilder;

import org.osgi.framework.FrameworkUtil;

public class FileStorageInstanceType implements BackendConnectionsInstanceType {

    /**
     * Returned by getName and also written as the instance type into every default configuration,
     * so the two always agree.
     */
    public static final String NAME = "file_storage";

    public static final String SETTING_FILE_STORAGE_TYPE = "fileStorageType";

    public static final String SETTING_FILE_STORAGE_AWS_BASEURL = "fileStorageAwsEndpointUrl";

    public static final String SETTING_FILE_STORAGE_AWS_REGION = "fileStorageAwsCloudRegion";

    public static final String SETTING_FILE_STORAGE_AWS_AUTOMATIC_AUTH = "fileStorageAwsAutomaticAuth";

    public static final String SETTING_FILE_STORAGE_AWS_CREDENTIALS_KEY = "fileStorageAwsCredentialsKey";

    public static final String SETTING_FILE_STORAGE_AWS_CREDENTIALS_SECRET = "fileStorageAwsCredentialsSecret";

    public static final String SETTING_FILE_STORAGE_AZURE_BASEURL = "fileStorageAzureEndpointUrl";

    public static final String SETTING_FILE_STORAGE_AZURE_ACCOUNT_NAME = "fileStorageAzureAccountName";

    public static final String SETTING_FILE_STORAGE_AZURE_ACCOUNT_KEY = "fileStorageAzureAccountKey";

    public static final String SETTING_FILE_STORAGE_GOOGLE_CLOUD_PROJECT_ID = "fileStorageGoogleCloudProjectId";

    /**
     * Unlike the other keys, this one is read as a map and turned into JSON text by the
     * configuration class.
     */
    public static final String SETTING_FILE_STORAGE_GOOGLE_CLOUD_SERVICE_ACCOUNT_JSON = "fileStorageGoogleCloudServiceAccountJson";

    public static final String SETTING_FILE_STORAGE_GOOGLE_CLOUD_HOST = "fileStorageGoogleCloudHost";

    public static final String SETTING_FILE_STORAGE_DEFAULT_BUCKET = "fileStorageDefaultBucket";

    /**
     * Read as a boolean flag with a false fallback.
     */
    public static final String SETTING_FILE_STORAGE_DOWNLOADS_THROUGH_BPC = "fileStorageDownloadThroughBpc";


    @Override
    public String getName() {
        return NAME;
    }

    @Override
    public ModuleConfiguration getDefaultInstanceConfiguration(String moduleId) {
        // The instance id is left null. FrameworkUtil.getBundle resolves the bundle that loaded
        // this class, so the defaults path is looked up inside that bundle; it returns null when
        // the class was not loaded from an OSGi bundle.
        return ModuleConfigurationBuilder.newInstance()
                .withModuleId(moduleId)
                .withInstanceId(null)
                .withInstanceType(NAME)
                .addSortableGroupedSettingsFromFile(FrameworkUtil.getBundle(this.getClass()),
                    "defaults/backendconnections/default_instance_settings_filestorage.json")
                .build();
    }
}
