/*
 * Connects the module's configuration and instance events to a ReplicationManager.
 * startReplicationJobs first registers handlers for instance creation, change and deletion and for
 * thread-count changes, then initializes the manager, then starts a job for each existing
 * instance. getReplicationJob builds a fresh job from the current instance settings on each call.
 * The two int getters read module settings and fall back to the DEFAULT constants.
 */
package de.solnotor.bpc.core.replicator;

import de.solnotor.bpc.api.AbstractEventHandler;
import de.solnotor.bpc.api.AbstractSettingUpdatedEventHandler;
import de.solnotor.bpc.api.EventRegistration;
import de.solnotor.bpc.api.ModuleConfiguration;
import de.solnotor.bpc.api.ModuleInstance;
import de.solnotor.bpc.api.Setting;
import de.solnotor.bpc.api.exception.ModuleInstanceNotFoundException;
import de.solnotor.bpc.core.lookupjoins.LookupJoins;
import de.solnotor.bpc.module.AbstractModule;
import de.solnotor.bpc.module.ModuleConfigurationBuilder;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.osgi.framework.BundleContext;
import org.osgi.framework.FrameworkUtil;
import org.osgi.service.event.Event;

/**
 * The replication module, id {@code replication}: each instance of the type
 * {@code replication_job} is a replication job, started and stopped with its instance.
 */
public class ReplicationModule extends AbstractModule {

    private static final Logger LOGGER = LogManager.getLogger(ReplicationModule.class);

    public static final String MODULE_ID = "replication";
    public static final String INSTANCE_TYPE = "replication_job";
    public static final String REPLICATOR_THREAD_COUNT_FIELD = "replicatorThreadCount";
    public static final String LAST_UPDATE_TIMESTAMP_ON_RESTART_SAVE_INTERVAL_FIELD = "replicationJobsLastUpdateTimestampOnRestartSaveIntervalInMinutes";
    /**
     * Passed to asInt as the fallback for the thread-count setting, both here and in the
     * setting-change handler.
     */
    public static final int DEFAULT_REPLICATOR_THREAD_COUNT = 3;
    /**
     * The fallback for the save interval, read in minutes.
     */
    public static final int DEFAULT_LAST_UPDATE_TIMESTAMP_ON_RESTART_SAVE_INTERVAL = 5;

    public ReplicationModule() {
        super(MODULE_ID);
    }

    @Override
    public ModuleConfiguration getDefaultConfiguration() {
        // The defaults are module-level settings, not tied to an instance, loaded from a JSON file
        // packaged with this bundle.
        return ModuleConfigurationBuilder.newInstance()
                .withModuleId(MODULE_ID)
                .withInstanceId(ModuleConfiguration.NO_MODULE_INSTANCE_ID)
                .addSortableGroupedSettingsFromFile(FrameworkUtil.getBundle(getClass()), "defaults/replication/default_module_settings.json")
                .build();
    }

    public int getReplicatorThreadCount() {
        return getConfiguration().getSettingValue(REPLICATOR_THREAD_COUNT_FIELD).asInt(DEFAULT_REPLICATOR_THREAD_COUNT);
    }

    public int getReplicationJobsLastUpdateTimestampOnRestartSaveIntervalInMinutes() {
        return getConfiguration().getSettingValue(LAST_UPDATE_TIMESTAMP_ON_RESTART_SAVE_INTERVAL_FIELD).asInt(DEFAULT_LAST_UPDATE_TIMESTAMP_ON_RESTART_SAVE_INTERVAL);
    }

    /**
     * A new job built from the instance's current settings.
     */
    public ReplicationJob getReplicationJob(String id) throws ReplicationJobNotFoundException {
        // A new job is built on each call, so it always reflects the instance's settings at that
        // moment; callers never share one job object.
        try {
            ModuleInstance instance = getModuleInstanceById(id);
            return new ReplicationJob(id, instance.getConfiguration());
        } catch (ModuleInstanceNotFoundException ex) {
            // The missing instance is rethrown as the replication error so callers only handle
            // ReplicationJobException types.
            throw new ReplicationJobNotFoundException(id);
        }
    }

    /**
     * Always a new, empty LookupJoins, whatever the id.
     */
    public LookupJoins getLookupJoinsOfReplicationJob(String id) {
        return new LookupJoins();
    }

    /**
     * Hands the module to the manager, starts a job for each instance and starts, restarts or
     * stops the job when its instance is created, changed or deleted.
     */
    public void startReplicationJobs(BundleContext bundleContext, ReplicationManager replicationManager) {
        // The handlers are registered before the manager is initialized and before the existing
        // instances are started.
        EventRegistration events = new EventRegistration(bundleContext);
        events.forModuleInstanceCreatedEvents(MODULE_ID, INSTANCE_TYPE, new AbstractEventHandler() {
            @Override
            protected void processEvent(Event event) {
                start(replicationManager, (String) event.getProperty(EventRegistration.PROPERTY_MODULE_INSTANCE_ID));
            }
        });
        events.forModuleInstanceUpdatedEvents(MODULE_ID, INSTANCE_TYPE, new AbstractEventHandler() {
            @Override
            protected void processEvent(Event event) {
                String id = (String) event.getProperty(EventRegistration.PROPERTY_MODULE_INSTANCE_ID);
                // A change is handled by stopping and then starting again, and the start builds
                // the job anew from the changed settings.
                replicationManager.stopReplicationJob(id);
                start(replicationManager, id);
            }
        });
        events.forModuleInstanceDeletedEvents(MODULE_ID, INSTANCE_TYPE, new AbstractEventHandler() {
            @Override
            protected void processEvent(Event event) {
                // Deletion only stops the job; nothing else is done here.
                replicationManager.stopReplicationJob((String) event.getProperty(EventRegistration.PROPERTY_MODULE_INSTANCE_ID));
            }
        });
        events.forModuleUpdatedEvents(MODULE_ID, REPLICATOR_THREAD_COUNT_FIELD, new AbstractSettingUpdatedEventHandler() {
            @Override
            public void processSetting(Setting setting) {
                replicationManager.setReplicatorThreadCount(setting.getSettingValue().asInt(DEFAULT_REPLICATOR_THREAD_COUNT));
            }
        });
        // initialize is called before the loop below, so the manager is initialized before any job
        // is started here.
        replicationManager.initialize(this);
        for (ModuleInstance instance : getModuleInstancesByInstanceType(INSTANCE_TYPE)) {
            start(replicationManager, instance.getModuleId());
        }
    }

    private static void start(ReplicationManager replicationManager, String id) {
        try {
            // Failures are logged, not thrown, so one job that cannot start does not stop the loop
            // or the event handler.
            replicationManager.startReplicationJob(id);
        } catch (ReplicationJobException ex) {
            LOGGER.error("Failed to start the replication job '{}'.", id, ex);
        }
    }
}
