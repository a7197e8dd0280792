/*
 * Keeps the program-wide module settings and owns the single current identity provider. The
 * constructor subscribes to events of the backend connections module. Once that module has loaded
 * and auto-created its instances, createIdentityProvider builds the provider, or creates the
 * identity provider connection with default settings when none exists. Created, updated and
 * deleted events of that instance type all go to identityProviderSettingsChanged. Building and
 * tearing down run in methods synchronized on this object, so the provider and
 * identityProviderBuiltFrom change together, while the getters read the volatile field without
 * locking.
 */
package de.solnotor.bpc.core;

import de.solnotor.bpc.api.AbstractBackendModuleLoadedAndAutoCreateModuleInstancesDoneEventHandler;
import de.solnotor.bpc.api.AbstractEventHandler;
import de.solnotor.bpc.api.BpcService;
import de.solnotor.bpc.api.BpcServicesTracker;
import de.solnotor.bpc.api.CoreBundleConfiguration;
import de.solnotor.bpc.api.EventRegistration;
import de.solnotor.bpc.api.Module;
import de.solnotor.bpc.api.ModuleConfiguration;
import de.solnotor.bpc.api.ModuleInstance;
import de.solnotor.bpc.api.ModuleManager;
import de.solnotor.bpc.api.auth.idp.IdentityProvider;
import de.solnotor.bpc.api.exception.ModuleNotFoundException;
import de.solnotor.bpc.api.exception.ServiceNotFoundException;
import de.solnotor.bpc.api.identityManagement.IdentityManager;
import de.solnotor.bpc.backendconnections.BackendConnectionsModule;
import de.solnotor.bpc.core.auth.IdentityProviderConfiguration;
import de.solnotor.bpc.core.auth.IdentityProviderInstanceType;
import de.solnotor.bpc.core.auth.UnsupportedIdentityProviderOperationsFallbackHandler;
import de.solnotor.bpc.core.auth.idp.IdentityProviderWithUnsupportedOperationsFallbackHandler;
import de.solnotor.bpc.core.auth.jaas.JaasProvider;
import de.solnotor.bpc.core.auth.keycloak.KeycloakIdentityProvider;
import de.solnotor.bpc.core.auth.oidc.OidcIdentityProvider;
import de.solnotor.bpc.module.AbstractModule;
import de.solnotor.bpc.module.ModuleConfigurationBuilder;
import de.solnotor.bpc.module.simple.SimpleSettingImpl;

import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.osgi.framework.BundleContext;
import org.osgi.framework.FrameworkUtil;
import org.osgi.service.event.Event;

/**
 * The core module, id {@code _core}: the program-wide settings, and the current identity provider,
 * built from the settings of the {@code identity_provider} backend connection and built anew when
 * they change.
 */
public class CoreModule extends AbstractModule implements BpcService {

    private static final Logger LOGGER = LogManager.getLogger(CoreModule.class);

    public static final String MODULE_ID = "_core";
    /**
     * The id of the identity provider connection that is created with its defaults when there is none.
     */
    public static final String IDENTITY_PROVIDER_INSTANCE_ID = "identity_provider";

    private final BundleContext bundleContext;
    private final CoreBundleConfiguration coreBundleConfiguration;
    private final BpcServicesTracker<ModuleManager> moduleManagerTracker;
    private final EventRegistration eventRegistration;
    /**
     * Volatile because getIdentityProvider and getIdentityManager read it without the lock that
     * the build methods hold.
     */
    private volatile IdentityProvider identityProvider;
    /**
     * The settings the current identity provider was built with.
     */
    private String identityProviderBuiltFrom;

    public CoreModule(BundleContext bundleContext, CoreBundleConfiguration coreBundleConfiguration) {
        super(MODULE_ID);
        this.bundleContext = bundleContext;
        this.coreBundleConfiguration = coreBundleConfiguration;
        this.moduleManagerTracker = new BpcServicesTracker<>(bundleContext, ModuleManager.class);
        this.eventRegistration = new EventRegistration(bundleContext);
        eventRegistration.forBackendModuleLoadedAndAutoCreateModuleInstancesDoneEvents(BackendConnectionsModule.MODULE_ID,
                new AbstractBackendModuleLoadedAndAutoCreateModuleInstancesDoneEventHandler() {
                    @Override
                    public void processModule(Module module) {
                        // The cast assumes that the backend connections module is an
                        // AbstractModule.
                        createIdentityProvider((AbstractModule) module);
                    }
                });
        // One handler serves all three kinds of event; a deleted connection also rebuilds, which
        // then finds no instance and leaves no provider.
        AbstractEventHandler identityProviderChanged = new AbstractEventHandler() {
            @Override
            protected void processEvent(Event event) {
                identityProviderSettingsChanged(event);
            }
        };
        eventRegistration.forModuleInstanceCreatedEvents(BackendConnectionsModule.MODULE_ID, IdentityProviderInstanceType.NAME, identityProviderChanged);
        eventRegistration.forModuleInstanceUpdatedEvents(BackendConnectionsModule.MODULE_ID, IdentityProviderInstanceType.NAME, identityProviderChanged);
        eventRegistration.forModuleInstanceDeletedEvents(BackendConnectionsModule.MODULE_ID, IdentityProviderInstanceType.NAME, identityProviderChanged);
    }

    @Override
    public ModuleConfiguration getDefaultConfiguration() {
        // Module-level settings without an instance id, read from a JSON resource inside this
        // bundle.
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
        // A missing value reads as the empty default, so both an absent and a blank setting mean
        // not yet defined.
        return !getConfiguration().getSettingValue("masterServerUUID").asString("").isBlank();
    }

    @Override
    public BundleContext getBundleContext() {
        return bundleContext;
    }

    @Override
    public synchronized void shutdownService() {
        // Handlers are unregistered before the provider is destroyed, so no event can build a new
        // provider after shutdown has removed the old one.
        eventRegistration.unregisterAllEventHandler();
        destroyIdentityProvider();
        BpcServicesTracker.stopAll(this);
    }

    /**
     * The current identity provider, or null when none is configured.
     */
    public IdentityProvider getIdentityProvider() {
        return identityProvider;
    }

    /**
     * The address under which users reach the program, from the setting {@code bpcBaseUrl}.
     */
    public String getBpcFrontendUrl() {
        return getConfiguration().getSettingValue("bpcBaseUrl").asString("");
    }

    /**
     * The current identity provider when it manages identities, else null.
     */
    public IdentityManager getIdentityManager() {
        // Null both when there is no provider and when the provider cannot manage identities.
        return identityProvider instanceof IdentityManager identityManager ? identityManager : null;
    }

    /**
     * The settings of the current identity provider connection, or null when there is none.
     */
    public IdentityProviderConfiguration getCurrentIdentityProviderConfiguration() throws ServiceNotFoundException, ModuleNotFoundException {
        ModuleInstance instance = getIdentityProviderInstance();
        // Reads the settings afresh on every call; nothing is cached here.
        return instance == null ? null : new IdentityProviderConfiguration(instance.getConfiguration().getSettings());
    }

    private ModuleInstance getIdentityProviderInstance() throws ServiceNotFoundException, ModuleNotFoundException {
        // Only the first instance of the identity provider type counts, and any further ones are
        // ignored; a missing module manager or module surfaces as the declared exceptions.
        List<ModuleInstance> instances = ((AbstractModule) moduleManagerTracker.getService()
                .getModuleById(BackendConnectionsModule.MODULE_ID)).getModuleInstancesByInstanceType(IdentityProviderInstanceType.NAME);
        return instances.isEmpty() ? null : instances.get(0);
    }

    /**
     * Builds the identity provider, after creating its connection with the defaults when there is none.
     */
    private synchronized void createIdentityProvider(AbstractModule backendConnections) {
        // When a connection exists the provider is rebuilt, and the rebuild skips itself when the
        // settings have not changed, so repeated load events cost little.
        if (!backendConnections.getModuleInstancesByInstanceType(IdentityProviderInstanceType.NAME).isEmpty()) {
            rebuildIdentityProvider();
            return;
        }
        // Creates the connection by setting a single value, the provider kind JaasProvider.KARAF,
        // on instance IDENTITY_PROVIDER_INSTANCE_ID; a failure is only logged and leaves no
        // provider.
        try {
            ((ModuleManagerImpl) moduleManagerTracker.getService()).updateSettings(List.of(new SimpleSettingImpl(
                    BackendConnectionsModule.MODULE_ID, IDENTITY_PROVIDER_INSTANCE_ID, IdentityProviderInstanceType.NAME,
                    IdentityProviderConfiguration.IDENTITY_PROVIDER, null, JaasProvider.KARAF)), false);
        } catch (Exception ex) {
            LOGGER.error("The identity provider connection could not be created.", ex);
        }
    }

    /**
     * A change of the mappings only reloads them into the fallback handler; any other change builds
     * the identity provider anew, which ends its sessions.
     */
    private synchronized void identityProviderSettingsChanged(Event event) {
        // The reload path needs all three: the changed setting is the mappings, the provider takes
        // a fallback handler, and one is set. Otherwise it falls through to
        // rebuildIdentityProvider, which does nothing for a mappings change because the mappings
        // are not part of its comparison string.
        if (IdentityProviderConfiguration.MAPPINGS.equals(event.getProperty(EventRegistration.PROPERTY_SETTING_NAME))
                && identityProvider instanceof IdentityProviderWithUnsupportedOperationsFallbackHandler withHandler
                && withHandler.getUnsupportedIdentityProviderOperationsFallbackHandler() != null) {
            try {
                withHandler.getUnsupportedIdentityProviderOperationsFallbackHandler().initialize(getIdentityProviderInstance().getConfiguration());
            } catch (Exception ex) {
                LOGGER.error("The identity provider mappings could not be reloaded.", ex);
            }
            // Returns so that the provider, and with it its sessions, stays in place.
            return;
        }
        rebuildIdentityProvider();
    }

    /**
     * Builds the identity provider anew unless it was built from the same settings.
     */
    private synchronized void rebuildIdentityProvider() {
        try {
            ModuleInstance instance = getIdentityProviderInstance();
            IdentityProviderConfiguration configuration = instance == null ? null
                    : new IdentityProviderConfiguration(instance.getConfiguration().getSettings());
            // One string per set of build inputs, for example <kind>|30|null|null|... for a
            // provider with a 30-minute session and no OIDC values. A change in any listed field,
            // the client secret included, gives a different string. A missing connection gives
            // null, so it is never skipped.
            String builtFrom = configuration == null ? null : configuration.getIdentityProvider() + "|"
                    + configuration.getSessionExpirationInMinutes() + "|" + configuration.getJdbcDataSource()
                    + "|" + configuration.getOidcMetadataDiscoveryUri() + "|" + configuration.getOidcClientId() + "|" + configuration.getOidcClientSecret()
                    + "|" + configuration.getOidcPostAuthenticationRedirectUri() + "|" + configuration.getOidcPostLogoutRedirectUri()
                    + "|" + configuration.getOidcPkceMethod();
            // The non-null provider check makes a build that failed before run again even with the
            // same settings.
            if (identityProvider != null && builtFrom != null && builtFrom.equals(identityProviderBuiltFrom)) {
                return;
            }
            // The old provider is destroyed before the new one is built, so its sessions end even
            // when the new build fails.
            destroyIdentityProvider();
            if (configuration == null) {
                LOGGER.warn("No identity provider is configured.");
                return;
            }
            // Recorded before construction; if construction throws, the provider stays null and
            // the next call retries.
            identityProviderBuiltFrom = builtFrom;
            String kind = configuration.getIdentityProvider();
            IdentityProviderWithUnsupportedOperationsFallbackHandler provider;
            // The kind picks the implementation. The JAAS provider serves both KARAF and JDBC and
            // is given the kind, while the others take the whole configuration. An unknown kind is
            // logged and leaves no provider.
            if (JaasProvider.KARAF.equals(kind) || JaasProvider.JDBC.equals(kind)) {
                provider = new JaasProvider(bundleContext, kind, configuration.getSessionExpirationInMinutes(), coreBundleConfiguration);
            } else if (KeycloakIdentityProvider.CONFIG_KEY.equals(kind)) {
                provider = new KeycloakIdentityProvider(bundleContext, configuration, configuration.getSessionExpirationInMinutes());
            } else if (OidcIdentityProvider.CONFIG_KEY.equals(kind)) {
                provider = new OidcIdentityProvider(bundleContext, configuration, configuration.getSessionExpirationInMinutes());
            } else {
                LOGGER.error("The identity provider '{}' is not supported.", kind);
                return;
            }
            // Every new provider gets a fresh fallback handler built from the connection's
            // settings; instance cannot be null here because configuration was built from it.
            provider.setUnsupportedIdentityProviderOperationsFallbackHandler(new UnsupportedIdentityProviderOperationsFallbackHandler(instance.getConfiguration()));
            // The cast assumes that every implementation chosen above is also an IdentityProvider.
            identityProvider = (IdentityProvider) provider;
            LOGGER.info("Identity provider '{}' built.", kind);
        } catch (Exception ex) {
            LOGGER.error("The identity provider could not be built.", ex);
        }
    }

    /**
     * Not synchronized itself; in this class it is called only from shutdownService and
     * rebuildIdentityProvider, which hold the lock.
     */
    private void destroyIdentityProvider() {
        if (identityProvider != null) {
            identityProvider.destroy();
            identityProvider = null;
        }
    }
}
