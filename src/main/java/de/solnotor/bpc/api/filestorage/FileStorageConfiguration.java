/*
 * Read-only settings of one backend connection: the storage type as text and as an enum, the
 * default bucket, the download-through-BPC flag, and the endpoints and credentials for AWS, Azure
 * and Google Cloud.
 */
package de.solnotor.bpc.api.filestorage;

import de.solnotor.bpc.api.filestorage.exception.enums.FileStorageTypes;

/**
 * The settings of a file storage backend connection.
 */
public interface FileStorageConfiguration {

    String getStorageType();

    FileStorageTypes getStorageTypeEnum();

    String getDefaultBucket();

    boolean isDownloadThroughBpcEnabled();

    String getAwsEndpointUrl();

    String getAwsRegion();

    boolean isAwsAutomaticAuth();

    String getAwsCredentialsKey();

    String getAwsCredentialsSecret();

    String getAzureEndpointUrl();

    String getAzureAccountName();

    String getAzureAccountKey();

    String getGoogleCloudProjectId();

    String getGoogleCloudServiceAccountJson();

    String getGoogleCloudHost();
}
