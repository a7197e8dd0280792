/*
 * Integration tests of the module manager against the running test program and its OpenSearch
 * store. The core module's settings are written to the bpc-configuration index, survive a restart
 * and raise update events. A registered SettingValidator can refuse a change, so nothing is
 * stored. Backend-connection instances are created from default settings, then updated and
 * deleted, and each step is announced by an event. Events pass from the handlers to the test
 * through blocking queues polled with a timeout. Every handler and service registration is undone
 * in finally, so the shared program is left as it was found.
 */
package de.solnotor.bpc.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.solnotor.bpc.api.AbstractBackendModuleLoadedAndAutoCreateModuleInstancesDoneEventHandler;
import de.solnotor.bpc.api.AbstractEventHandler;
import de.solnotor.bpc.api.AbstractSettingUpdatedEventHandler;
import de.solnotor.bpc.api.EventRegistration;
import de.solnotor.bpc.api.Module;
import de.solnotor.bpc.api.ModuleConfiguration;
import de.solnotor.bpc.api.ModuleInstance;
import de.solnotor.bpc.api.ModuleManager;
import de.solnotor.bpc.api.Setting;
import de.solnotor.bpc.api.SettingException;
import de.solnotor.bpc.api.SettingValidator;
import de.solnotor.bpc.api.ValidationException;
import de.solnotor.bpc.api.exception.BpcErrorCode;
import de.solnotor.bpc.api.exception.FrontendWarningException;
import de.solnotor.bpc.api.exception.ModuleInstanceNotFoundException;
import de.solnotor.bpc.api.service.OpenSearchService;
import de.solnotor.bpc.backendconnections.BackendConnectionsModule;
import de.solnotor.bpc.module.simple.SimpleSettingImpl;

import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.opensearch.action.get.GetRequest;
import org.opensearch.client.RequestOptions;
import org.osgi.framework.ServiceRegistration;
import org.osgi.service.event.Event;

class ModuleManagerImplTest {

    /**
     * The core setting that every test in this class reads and changes.
     */
    private static final String SETTING = "bpcBaseUrl";

    private static ModuleConfiguration core() throws Exception {
        // Looked up anew on each call, so after a restart the test uses the new program's service.
        return TestProgram.service(ModuleManager.class).getModuleById("_core").getConfiguration();
    }

    private static Object storedValue() throws Exception {
        // Reads the stored document directly from OpenSearch. Its id joins the module id, the
        // noinstance marker and the setting name with ::: separators.
        return TestProgram.service(OpenSearchService.class).getClient()
                .get(new GetRequest("bpc-configuration", "_core:::noinstance:::" + SETTING), RequestOptions.DEFAULT)
                .getSourceAsMap().get("value");
    }

    @Test
    void storesDefaultsAndChangedSettingsThroughRestartsAndAnnouncesThem() throws Exception {
        // The _core id must resolve to the CoreModule class itself.
        assertInstanceOf(CoreModule.class, TestProgram.service(ModuleManager.class).getModuleById("_core"));
        // The index must exist before the stored value can be compared.
        assertTrue(TestProgram.service(OpenSearchService.class).existsIndex("bpc-configuration"));
        // The default value must already be stored, as a string, before any change is made.
        assertEquals(core().getSettingValue(SETTING).asString(), storedValue());

        // Collects the updates delivered to the handler, so the test can wait for them.
        BlockingQueue<Setting> updates = new LinkedBlockingQueue<>();
        EventRegistration events = new EventRegistration(TestProgram.get().getBundleContext());
        // Listens only for changes to this one setting of the _core module.
        events.forModuleUpdatedEvents("_core", SETTING, new AbstractSettingUpdatedEventHandler() {
            @Override
            public void processSetting(Setting setting) {
                updates.add(setting);
            }
        });
        // A unique value, so an update from an earlier run cannot satisfy the checks.
        String value = "https://bpc.example/" + System.nanoTime();
        // Builds a copy of the current setting that carries the new value.
        core().updateSetting(new SimpleSettingImpl(core().getSetting(SETTING), value), true);
        // poll waits up to ten seconds and returns null if no event came, so a missing event fails
        // the test on this line.
        assertEquals(value, updates.poll(10, TimeUnit.SECONDS).getValue());
        // Removes the handler before the restart.
        events.unregisterAllEventHandler();

        // After the restart the value can only come from storage, not from memory.
        TestProgram.restart();
        assertEquals(value, core().getSettingValue(SETTING).asString());
        assertEquals(value, storedValue());
    }

    @Test
    void refusedSettingIsNeitherStoredNorChanged() throws Exception {
        // Registering the validator as an OSGi service makes it visible to the core configuration;
        // the null means no service properties.
        ServiceRegistration<SettingValidator> registration = TestProgram.get().getBundleContext()
                .registerService(SettingValidator.class, new RefusingValidator(), null);
        try {
            // Captures the value before the refused update, to compare it afterwards.
            Object before = core().getSettingValue(SETTING).asString();
            SettingException ex = assertThrows(SettingException.class,
                    () -> core().updateSetting(new SimpleSettingImpl(core().getSetting(SETTING), "http://refused"), true));
            // The refusal surfaces as a SettingException that wraps the validator's
            // ValidationException and carries its error code.
            assertInstanceOf(ValidationException.class, ex.getCause());
            assertEquals(BpcErrorCode.VALIDATION_INVALID_INPUT, ex.getErrorCode());
            // Both the live value and the stored document must be unchanged, so validation has to
            // run before anything is written.
            assertEquals(before, core().getSettingValue(SETTING).asString());
            assertEquals(before, storedValue());
        } finally {
            // Unregistered in finally, so the refusing validator cannot affect other tests.
            registration.unregister();
        }
    }

    @Test
    void instancesAreCreatedWithTheirDefaultsUpdatedAndDeletedWithEvents() throws Exception {
        // Cast to the implementation; the service registered for ModuleManager must be this class.
        ModuleManagerImpl moduleManager = (ModuleManagerImpl) TestProgram.service(ModuleManager.class);
        // One queue records every event in arrival order, so each poll below expects the event of
        // the next step.
        BlockingQueue<Event> events = new LinkedBlockingQueue<>();
        EventRegistration registration = new EventRegistration(TestProgram.get().getBundleContext());
        // The loaded notice for backendconnection is turned into a synthetic event that carries
        // the module id, so it fits the same queue.
        registration.forBackendModuleLoadedAndAutoCreateModuleInstancesDoneEvents("backendconnection",
                new AbstractBackendModuleLoadedAndAutoCreateModuleInstancesDoneEventHandler() {
                    @Override
                    public void processModule(Module module) {
                        events.add(new Event("loaded", Map.of("moduleId", module.getModuleId())));
                    }
                });
        // Records the create and update events of file_storage instances as they arrive.
        AbstractEventHandler recorder = new AbstractEventHandler() {
            @Override
            protected void processEvent(Event event) {
                events.add(event);
            }
        };
        registration.forModuleInstanceCreatedEvents("backendconnection", "file_storage", recorder);
        registration.forModuleInstanceUpdatedEvents("backendconnection", "file_storage", recorder);
        // The delete handler records the event only if the instance can still be looked up.
        // Otherwise nothing is queued and the later poll times out.
        registration.forModuleInstanceDeletedEvents("backendconnection", "file_storage", new AbstractEventHandler() {
            @Override
            protected void processEvent(Event event) {
                try {
                    moduleManager.getModuleByClass(BackendConnectionsModule.class).getModuleInstanceById(
                            (String) event.getProperty(EventRegistration.PROPERTY_MODULE_INSTANCE_ID));
                    events.add(event);
                } catch (Exception ex) {
                    // the instance must still be there while the event is handled
                }
            }
        });
        try {
            // The first queued event must be the loaded notice for backendconnection.
            assertEquals("backendconnection", events.poll(10, TimeUnit.SECONDS).getProperty("moduleId"));
            // A fresh instance id per run keeps instances left over from earlier runs out of the
            // way.
            String instanceId = "files-" + System.nanoTime();

            // Updating a setting of an instance id that does not exist yet creates a file_storage
            // instance with that id.
            moduleManager.updateSettings(List.of(new SimpleSettingImpl("backendconnection", instanceId, "file_storage",
                    "fileStorageDefaultBucket", null, "bucket-1")), true);
            Event created = events.poll(10, TimeUnit.SECONDS);
            assertEquals(EventRegistration.TOPIC_INSTANCE_CREATED, created.getTopic());
            // The create event names the new instance.
            assertEquals(instanceId, created.getProperty(EventRegistration.PROPERTY_MODULE_INSTANCE_ID));
            // Finds the new instance among all file_storage instances by its id, which getModuleId
            // returns for an instance.
            ModuleInstance instance = moduleManager.getModuleByClass(BackendConnectionsModule.class)
                    .getModuleInstancesByInstanceType("file_storage").stream()
                    .filter(candidate -> candidate.getModuleId().equals(instanceId)).findFirst().orElseThrow();
            // The given bucket value is kept.
            assertEquals("bucket-1", instance.getConfiguration().getSettingValue("fileStorageDefaultBucket").asString());
            // Settings that were not given take their defaults, and fileStorageType becomes s3.
            assertEquals("s3", instance.getConfiguration().getSettingValue("fileStorageType").asString());

            // Changes one setting through the instance's own configuration.
            instance.getConfiguration().updateSetting(
                    new SimpleSettingImpl(instance.getConfiguration().getSetting("fileStorageType"), "azureBlobStorage"), true);
            Event updated = events.poll(10, TimeUnit.SECONDS);
            assertEquals(EventRegistration.TOPIC_INSTANCE_UPDATED, updated.getTopic());
            // The update event names the changed setting.
            assertEquals("fileStorageType", updated.getProperty(EventRegistration.PROPERTY_SETTING_NAME));

            // Deleting must raise the event while the instance still exists, and only then remove
            // it.
            moduleManager.deleteModuleInstance("backendconnection", instanceId);
            assertEquals(EventRegistration.TOPIC_INSTANCE_DELETED, events.poll(10, TimeUnit.SECONDS).getTopic());
            // After the event the instance is gone, and the lookup throws.
            assertThrows(ModuleInstanceNotFoundException.class,
                    () -> moduleManager.getModuleByClass(BackendConnectionsModule.class).getModuleInstanceById(instanceId));
        } finally {
            // Removes all handlers even after a failed assertion, so later tests get no stray
            // events.
            registration.unregisterAllEventHandler();
        }
    }

    /**
     * A validator that refuses one value of the core setting and lets everything else pass.
     */
    private static class RefusingValidator implements SettingValidator {
        @Override
        public void destroy() {
        }

        @Override
        public boolean canValidate(String moduleId, String moduleInstanceId, String instanceType) {
            // Takes part only for the _core module.
            return "_core".equals(moduleId);
        }

        @Override
        public boolean canValidate(Setting setting) {
            // Within that module, only for the bpcBaseUrl setting.
            return SETTING.equals(setting.getName());
        }

        @Override
        public List<FrontendWarningException> validate(Setting setting) throws ValidationException {
            if ("http://refused".equals(setting.getValue())) {
                // The message is a template that uses the field parameter.
                throw new ValidationException(BpcErrorCode.VALIDATION_INVALID_INPUT, "${field}: refused", Map.of("field", SETTING));
            }
            // Any other value passes; the method returns null rather than a list of warnings.
            return null;
        }

        @Override
        public List<FrontendWarningException> validate(String moduleId, String moduleInstanceId, String instanceType,
                Map<String, Setting> settings) {
            // Validation of a whole instance never refuses.
            return null;
        }
    }
}
