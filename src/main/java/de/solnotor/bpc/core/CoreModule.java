package de.solnotor.bpc.core;

import de.solnotor.bpc.api.ModuleConfiguration;
import de.solnotor.bpc.module.AbstractModule;
import de.solnotor.bpc.module.ModuleConfigurationBuilder;

import org.osgi.framework.FrameworkUtil;

/**
 * The core module, id {@code _core}: the program-wide settings.
 */
public class CoreModule extends AbstractModule {

    public static final String MODULE_ID = "_core";

    public CoreModule() {
        super(MODULE_ID);
    }

    @Override
    public ModuleConfiguration getDefaultConfiguration() {
        return ModuleConfigurationBuilder.newInstance()
                .withModuleId(MODULE_ID)
                .withInstanceId(ModuleConfiguration.NO_MODULE_INSTANCE_ID)
                .addSortableGroupedSettingsFromFile(FrameworkUtil.getBundle(getClass()), "defaults/core/default_module_settings.json")
                .build();
    }

    /**
     * True once the setting {@code masterServerUUID} names the master server of the cluster.
     */
    public boolean isMasterAndSlaveServerAlreadyDefined() {
        return !getConfiguration().getSettingValue("masterServerUUID").asString("").isBlank();
    }
}
