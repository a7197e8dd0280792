/*
 * Finds the stored configuration of a file storage backend connection through the module manager
 * and wraps it as a FileStorageConfigurationImpl.
 */
package de.solnotor.bpc.core.filestorage.misc;

import de.solnotor.bpc.api.BpcServicesTracker;
import de.solnotor.bpc.api.ModuleInstance;
import de.solnotor.bpc.api.ModuleManager;
import de.solnotor.bpc.api.exception.ModuleInstanceNotFoundException;
import de.solnotor.bpc.api.exception.ModuleNotFoundException;
import de.solnotor.bpc.api.exception.ServiceNotFoundException;
import de.solnotor.bpc.api.filestorage.FileStorageConfiguration;
import de.solnotor.bpc.backendconnections.BackendConnectionsModule;
import de.solnotor.bpc.core.filestorage.FileStorageConfigurationImpl;

import java.util.List;
import java.util.Optional;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class FileStorageHelper {

    private static final Logger LOGGER = LogManager.getLogger(FileStorageHelper.class);

    private FileStorageHelper(){

    }

    /**
     * Takes the module with id "backendconnection" from the tracked ModuleManager and scans its
     * "file_storage" instances. That module is cast to BackendConnectionsModule, so a module of
     * another class fails with ClassCastException. The first instance whose getModuleId equals
     * backendConnectionId is used. When none matches, ModuleInstanceNotFoundException is thrown
     * instead of returning null.
     */
    public static FileStorageConfiguration getFileStorageConnectionConfig(BpcServicesTracker<ModuleManager> moduleManagerTracker,
                                                                          String backendConnectionId) throws ServiceNotFoundException, ModuleNotFoundException, ModuleInstanceNotFoundException {
        LOGGER.info("getFileStorageConnectionConfig backendConnectionId={}", backendConnectionId);
        BackendConnectionsModule backendConnectionsModule = (BackendConnectionsModule) moduleManagerTracker.getService().getModuleById("backendconnection");

        List<ModuleInstance> fileBackendConnections = backendConnectionsModule.getModuleInstancesByInstanceType("file_storage");
        Optional<ModuleInstance> fileBackendConnection = fileBackendConnections.stream().filter(c -> c.getModuleId().equals(backendConnectionId)).findFirst();
        if (fileBackendConnection.isEmpty()){
            throw new ModuleInstanceNotFoundException("backendconnection", backendConnectionId);
        }
        return new FileStorageConfigurationImpl(fileBackendConnection.get().getConfiguration());
    }
}
