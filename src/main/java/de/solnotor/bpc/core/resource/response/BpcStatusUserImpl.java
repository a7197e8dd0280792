/*
 * Captures the user-visible server status once, in the constructor, from the core configuration,
 * the license service and the core module's settings. The getters return these fixed values.
 * BpcStatusAdminImpl extends this class with the administrator fields.
 */
package de.solnotor.bpc.core.resource.response;

import de.solnotor.bpc.api.CoreBundleConfiguration;
import de.solnotor.bpc.api.ModuleManager;
import de.solnotor.bpc.api.exception.ModuleNotFoundException;
import de.solnotor.bpc.api.response.BpcStatus;
import de.solnotor.bpc.core.CoreModule;
import de.solnotor.bpc.core.license.LicenseService;

import org.osgi.framework.BundleContext;

/**
 * The status a user sees, read when it is built: the server's name and base URL, whether it is in
 * maintenance and whether it is licensed.
 */
public class BpcStatusUserImpl implements BpcStatus {

    private final String bpcName;
    private final String bpcBaseUrl;
    private final boolean maintenanceMode;
    private final boolean licensed;

    public BpcStatusUserImpl(BundleContext bundleContext, ModuleManager moduleManager,
            CoreBundleConfiguration coreBundleConfiguration, LicenseService licenseService) {
        this.bpcName = coreBundleConfiguration.getBpcName();
        this.maintenanceMode = coreBundleConfiguration.isMaintenanceModeEnabled();
        // Licensed means there is at least one license detail entry; an empty result counts as
        // unlicensed.
        this.licensed = !licenseService.getLicenseDetails().isEmpty();
        String baseUrl = null;
        try {
            // If the core module is not yet registered, the base URL stays null instead of failing
            // the status. Other exceptions from this chain still propagate.
            baseUrl = moduleManager.getModuleById(CoreModule.MODULE_ID).getConfiguration().getSettingValue("bpcBaseUrl").asString();
        } catch (ModuleNotFoundException ex) {
            // the core module is not loaded yet
        }
        this.bpcBaseUrl = baseUrl;
    }

    @Override
    public String getBpcName() {
        return bpcName;
    }

    public String getBpcBaseUrl() {
        return bpcBaseUrl;
    }

    public boolean isMaintenanceMode() {
        return maintenanceMode;
    }

    public boolean isLicensed() {
        return licensed;
    }
}
