/*
 * Keeps the loaded modules by id and is the one path through which module and instance settings
 * are read from and written to the bpc-configuration index. loadModules builds each module's
 * module-level configuration and its instances from stored documents plus defaults, and only then
 * registers the module. After that, updateSettings and deleteModuleInstance change those
 * configurations and the index together. Each setting is one document whose id joins module id,
 * instance id and setting name, so storing a setting again replaces its document. Changes are
 * announced on EventAdmin, asynchronously except for the delete event, and lookups and updates
 * synchronize on this object.
 */
package de.solnotor.bpc.core;

import de.solnotor.bpc.api.BpcService;
import de.solnotor.bpc.api.BpcServicesTracker;
import de.solnotor.bpc.api.EventRegistration;
import de.solnotor.bpc.api.Module;
import de.solnotor.bpc.api.ModuleConfiguration;
import de.solnotor.bpc.api.ModuleInstance;
import de.solnotor.bpc.api.ModuleManager;
import de.solnotor.bpc.api.Setting;
import de.solnotor.bpc.api.SettingException;
import de.solnotor.bpc.api.SettingValidator;
import de.solnotor.bpc.api.SystemException;
import de.solnotor.bpc.api.ValidationException;
import de.solnotor.bpc.api.exception.BpcErrorCode;
import de.solnotor.bpc.api.exception.ModuleInstanceNotFoundException;
import de.solnotor.bpc.api.exception.ModuleNotFoundException;
import de.solnotor.bpc.api.exception.OpenSearchRelatedException;
import de.solnotor.bpc.api.exception.ServiceNotFoundException;
import de.solnotor.bpc.api.service.OpenSearchService;
import de.solnotor.bpc.core.opensearch.ModuleConfigurationImpl;
import de.solnotor.bpc.module.AbstractModule;
import de.solnotor.bpc.module.simple.SimpleSettingImpl;
import de.solnotor.bpc.util.MapUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.opensearch.action.bulk.BulkRequest;
import org.opensearch.action.bulk.BulkResponse;
import org.opensearch.action.delete.DeleteRequest;
import org.opensearch.action.index.IndexRequest;
import org.opensearch.action.search.SearchRequest;
import org.opensearch.action.support.WriteRequest;
import org.opensearch.client.RequestOptions;
import org.opensearch.index.query.QueryBuilders;
import org.opensearch.search.SearchHit;
import org.opensearch.search.builder.SearchSourceBuilder;
import org.osgi.framework.BundleContext;
import org.osgi.framework.InvalidSyntaxException;
import org.osgi.framework.ServiceReference;
import org.osgi.service.event.Event;
import org.osgi.service.event.EventAdmin;

/**
 * Loads the modules' settings from the {@code bpc-configuration} index, stores changed settings
 * there after the registered validators agreed, and announces the changes on EventAdmin.
 */
public class ModuleManagerImpl implements ModuleManager, BpcService {

    private static final Logger LOGGER = LogManager.getLogger(ModuleManagerImpl.class);

    public static final String CONFIGURATION_INDEX = "bpc-configuration";
    /**
     * Joins module id, instance id and setting name into document ids, and module id and instance
     * id into the grouping keys of updateSettings; for example module mail, instance smtp1 and
     * name host give mail:::smtp1:::host.
     */
    private static final String ID_SEPARATOR = ":::";
    /**
     * Size of the single search in readSettings, so at most this many stored settings of one
     * module are read when loading.
     */
    private static final int MAX_SETTINGS_PER_MODULE = 10000;

    private final BundleContext bundleContext;
    private final OpenSearchService oss;
    private final BpcServicesTracker<EventAdmin> eventAdminTracker;
    /**
     * Modules by id in load order, which getModuleByClass relies on; every access holds this
     * object's lock.
     */
    private final Map<String, AbstractModule> modules = new LinkedHashMap<>();

    public ModuleManagerImpl(BundleContext bundleContext, OpenSearchService oss) {
        this.bundleContext = bundleContext;
        this.oss = oss;
        this.eventAdminTracker = new BpcServicesTracker<>(bundleContext, EventAdmin.class);
    }

    @Override
    public BundleContext getBundleContext() {
        return bundleContext;
    }

    @Override
    public void shutdownService() {
        BpcServicesTracker.stopAll(this);
    }

    @Override
    public synchronized Module getModuleById(String moduleId) throws ModuleNotFoundException {
        Module module = modules.get(moduleId);
        if (module == null) {
            throw new ModuleNotFoundException(moduleId);
        }
        return module;
    }

    @Override
    public synchronized <T> T getModuleByClass(Class<T> moduleClass) throws ModuleNotFoundException {
        // Scans in load order and returns the first module that is an instance of the class, so
        // when two modules match, the one loaded first wins.
        for (Module module : modules.values()) {
            if (moduleClass.isInstance(module)) {
                return moduleClass.cast(module);
            }
        }
        throw new ModuleNotFoundException(moduleClass.getName());
    }

    /**
     * Reads each module's stored settings, stores the module defaults that are missing and
     * announces the module as loaded.
     */
    public void loadModules(List<AbstractModule> modulesToLoad) throws SystemException, IOException {
        // Waits for OpenSearch, then prepares the configuration index, handing over its creation
        // as a managed index, before the first read below.
        oss.waitForOpenSearch(60, null);
        oss.getIndexState(CONFIGURATION_INDEX)
                .prepareUsing(o -> o.getManagedIndicesHandler().createManagedIndex(CONFIGURATION_INDEX));
        for (AbstractModule module : modulesToLoad) {
            String moduleId = module.getModuleId();
            Map<String, Map<String, Setting>> storedByInstance = readSettings(moduleId);

            // Module-level settings are taken out of the per-instance map, so the entries left are
            // real instances and the count logged below covers only them.
            Map<String, Setting> moduleSettings = storedByInstance.getOrDefault(ModuleConfiguration.NO_MODULE_INSTANCE_ID, new LinkedHashMap<>());
            storedByInstance.remove(ModuleConfiguration.NO_MODULE_INSTANCE_ID);
            List<Setting> missingDefaults = new ArrayList<>();
            // Only defaults with no stored setting of the same name are added, so stored values
            // always win; the added ones are stored first, so the index holds the full module
            // configuration from then on.
            for (Setting defaultSetting : module.getDefaultConfiguration().getSettings().values()) {
                if (!moduleSettings.containsKey(defaultSetting.getName())) {
                    missingDefaults.add(normalize(defaultSetting, moduleId, ModuleConfiguration.NO_MODULE_INSTANCE_ID, null, null));
                }
            }
            store(missingDefaults);
            missingDefaults.forEach(setting -> moduleSettings.put(setting.getName(), setting));
            module.setConfiguration(new ModuleConfigurationImpl(this, moduleId, ModuleConfiguration.NO_MODULE_INSTANCE_ID, null, moduleSettings));

            for (Map.Entry<String, Map<String, Setting>> instance : storedByInstance.entrySet()) {
                // Every instance group holds at least one setting, because readSettings only
                // creates a group when it adds a setting to it, so next() cannot fail; the
                // instance type comes from that first stored setting.
                String instanceType = instance.getValue().values().iterator().next().getInstanceType();
                // The defaults of that instance type form the base and the stored settings
                // overwrite them by name; these defaults are not written to the index here.
                Map<String, Setting> settings = instanceDefaults(module, instance.getKey(), instanceType);
                settings.putAll(instance.getValue());
                module.putModuleInstance(module.createModuleInstance(instance.getKey(), instanceType,
                        new ModuleConfigurationImpl(this, moduleId, instance.getKey(), instanceType, settings)));
            }
            // The module becomes visible to getModuleById and getModuleByClass only after its
            // configuration and instances are set; the lock matches those synchronized getters.
            synchronized (this) {
                modules.put(moduleId, module);
            }
            LOGGER.info("Module '{}' loaded with {} instances.", moduleId, storedByInstance.size());
            // Posted asynchronously, so handlers may run after the next module has started
            // loading.
            postEvent(EventRegistration.TOPIC_MODULE_LOADED, MapUtil.mapOf(
                    EventRegistration.PROPERTY_MODULE_ID, moduleId, EventRegistration.PROPERTY_MODULE, module));
        }
    }

    /**
     * Stores the settings, after asking the validators when {@code validate} is true. A setting of
     * an instance that does not exist yet creates the instance.
     */
    public synchronized void updateSettings(List<Setting> settings, boolean validate) throws SettingException {
        // Groups by module id and instance id in order of first appearance: settings a (module m,
        // no instance), b (m, instance i1) and c (m, no instance) give the module-level group [a,
        // c] first, then the group m:::i1 with [b]. Each group is validated and stored on its own,
        // so when a later group fails the earlier ones stay stored. An empty list does nothing.
        Map<String, List<Setting>> byConfiguration = new LinkedHashMap<>();
        for (Setting setting : settings) {
            byConfiguration.computeIfAbsent(setting.getModuleId() + ID_SEPARATOR + instanceIdOf(setting),
                    key -> new ArrayList<>()).add(setting);
        }
        for (List<Setting> settingsOfOneConfiguration : byConfiguration.values()) {
            updateSettingsOfOneConfiguration(settingsOfOneConfiguration, validate);
        }
    }

    private void updateSettingsOfOneConfiguration(List<Setting> settings, boolean validate) throws SettingException {
        Setting first = settings.get(0);
        String moduleId = first.getModuleId();
        String instanceId = instanceIdOf(first);
        // instanceIdOf has already turned every id that isNoModuleInstanceId accepts into the
        // constant, so this equals check covers them all.
        boolean moduleLevel = ModuleConfiguration.NO_MODULE_INSTANCE_ID.equals(instanceId);
        try {
            AbstractModule module = (AbstractModule) getModuleById(moduleId);
            ModuleConfigurationImpl current = moduleLevel ? (ModuleConfigurationImpl) module.getConfiguration() : null;
            // An instance configuration is looked up only for instance groups and stays null when
            // the instance isn't there, which marks the group as creating a new instance.
            if (!moduleLevel) {
                try {
                    current = (ModuleConfigurationImpl) module.getModuleInstanceById(instanceId).getConfiguration();
                } catch (ModuleInstanceNotFoundException ex) {
                    // a new instance
                }
            }
            // An existing configuration keeps its instance type and ignores the one in the
            // settings; a new instance takes the type of the first setting of the group.
            String instanceType = current != null ? current.getInstanceType() : first.getInstanceType();
            // The merged map is a copy, so the current configuration stays untouched until
            // validation has passed; a new instance starts from the defaults of its type.
            Map<String, Setting> merged = current != null ? new LinkedHashMap<>(current.getSettings())
                    : instanceDefaults(module, instanceId, instanceType);
            List<Setting> changed = new ArrayList<>();
            for (Setting setting : settings) {
                Setting existing = merged.get(setting.getName());
                // A setting that already exists keeps its stored type, so an incoming setting
                // can't change a setting's type; only new names use their own type or an inferred
                // one.
                Setting normalized = normalize(setting, moduleId, instanceId, instanceType,
                        existing == null ? null : existing.getType());
                changed.add(normalized);
                // When one group holds the same name twice, the later setting overwrites the
                // earlier one in merged, while both stay in changed.
                merged.put(normalized.getName(), normalized);
            }
            // Validators see the changed settings one by one and the merged whole before anything
            // is written; a rejection leaves both the index and the configuration unchanged.
            if (validate) {
                validate(moduleId, instanceId, instanceType, changed, merged);
            }

            // A new instance stores its whole merged configuration, defaults included, since none
            // of it is in the index yet, and announces one created event instead of per-setting
            // events.
            if (current == null) {
                store(merged.values());
                module.putModuleInstance(module.createModuleInstance(instanceId, instanceType,
                        new ModuleConfigurationImpl(this, moduleId, instanceId, instanceType, merged)));
                postEvent(EventRegistration.TOPIC_INSTANCE_CREATED, instanceEventProperties(moduleId, instanceId, instanceType));
                return;
            }
            // Stored before the configuration in memory is changed, so a failed bulk write leaves
            // the configuration as it was.
            store(changed);
            current.putSettings(changed);
            // One event per changed setting; module-level changes use the setting topic, instance
            // changes the instance topic.
            for (Setting setting : changed) {
                Map<String, Object> properties = instanceEventProperties(moduleId, instanceId, instanceType);
                properties.put(EventRegistration.PROPERTY_SETTING_NAME, setting.getName());
                properties.put(EventRegistration.PROPERTY_SETTING, setting);
                postEvent(moduleLevel ? EventRegistration.TOPIC_SETTING_UPDATED : EventRegistration.TOPIC_INSTANCE_UPDATED, properties);
            }
        } catch (ValidationException ex) {
            // Validation errors keep their own error code, message key and parameters; lookup and
            // storage errors become SETTING_ERROR carrying the cause's message.
            throw new SettingException(ex.getErrorCode(), ex.getMessageKey(), ex.getParams(), ex);
        } catch (ModuleNotFoundException | OpenSearchRelatedException ex) {
            throw new SettingException(BpcErrorCode.SETTING_ERROR, "The settings of '${moduleId}' could not be stored: ${cause}",
                    MapUtil.mapOf("moduleId", moduleId, "cause", ex.getMessage()), ex);
        }
    }

    /**
     * Deletes the instance and its settings; the deleted event is handled while the instance can
     * still be found. Not synchronized: the handlers run on other threads and read the modules.
     */
    public void deleteModuleInstance(String moduleId, String instanceId) throws SettingException {
        try {
            AbstractModule module = (AbstractModule) getModuleById(moduleId);
            ModuleInstance instance = module.getModuleInstanceById(instanceId);
            // Deletes by the same ids that store wrote, one request per current setting name, and
            // waits for a refresh so searches no longer find them.
            BulkRequest bulk = new BulkRequest().setRefreshPolicy(WriteRequest.RefreshPolicy.WAIT_UNTIL);
            for (String name : instance.getConfiguration().getSettings().keySet()) {
                bulk.add(new DeleteRequest(CONFIGURATION_INDEX, documentId(moduleId, instanceId, name)));
            }
            oss.getClient().bulk(bulk, RequestOptions.DEFAULT);
            sendEvent(EventRegistration.TOPIC_INSTANCE_DELETED, instanceEventProperties(moduleId, instanceId, instance.getInstanceType()));
            module.removeModuleInstance(instanceId);
        } catch (ModuleNotFoundException | ModuleInstanceNotFoundException | IOException ex) {
            throw new SettingException(BpcErrorCode.SETTING_ERROR, "The instance '${instanceId}' of '${moduleId}' could not be deleted: ${cause}",
                    MapUtil.mapOf("moduleId", moduleId, "instanceId", instanceId, "cause", ex.getMessage()), ex);
        }
    }

    private void validate(String moduleId, String instanceId, String instanceType, List<Setting> changed,
            Map<String, Setting> merged) throws ValidationException {
        Collection<ServiceReference<SettingValidator>> references;
        try {
            // With a null filter every SettingValidator service is returned;
            // InvalidSyntaxException only comes from a filter, so it is rethrown unchecked.
            references = bundleContext.getServiceReferences(SettingValidator.class, null);
        } catch (InvalidSyntaxException ex) {
            throw new IllegalStateException(ex);
        }
        for (ServiceReference<SettingValidator> reference : references) {
            SettingValidator validator = bundleContext.getService(reference);
            try {
                // A reference whose service is gone yields null and is skipped, as are validators
                // that don't handle this module, instance and type.
                if (validator == null || !validator.canValidate(moduleId, instanceId, instanceType)) {
                    continue;
                }
                // Per-setting checks run only for the changed settings, then the whole merged
                // configuration is checked; the first ValidationException ends the loop, and the
                // validators after it are not asked.
                for (Setting setting : changed) {
                    if (validator.canValidate(setting)) {
                        validator.validate(setting);
                    }
                }
                validator.validate(moduleId, instanceId, instanceType, merged);
            } finally {
                // Releases the service obtained above on every path, also when validation throws.
                bundleContext.ungetService(reference);
            }
        }
    }

    private Map<String, Map<String, Setting>> readSettings(String moduleId) throws IOException {
        // Term query on the moduleId field that store writes into each document.
        SearchRequest request = new SearchRequest(CONFIGURATION_INDEX).source(new SearchSourceBuilder()
                .query(QueryBuilders.termQuery("moduleId", moduleId)).size(MAX_SETTINGS_PER_MODULE));
        Map<String, Map<String, Setting>> byInstance = new LinkedHashMap<>();
        for (SearchHit hit : oss.getClient().search(request, RequestOptions.DEFAULT).getHits().getHits()) {
            Map<String, Object> source = hit.getSourceAsMap();
            // Rebuilds each setting from the fields store writes; the stored instanceId picks the
            // group, so module-level settings land under the stored module-level id.
            Setting setting = new SimpleSettingImpl(moduleId, (String) source.get("instanceId"),
                    (String) source.get("instanceType"), (String) source.get("name"), (String) source.get("type"),
                    source.get("value"));
            byInstance.computeIfAbsent(setting.getInstanceId(), key -> new LinkedHashMap<>()).put(setting.getName(), setting);
        }
        return byInstance;
    }

    private void store(Collection<Setting> settings) throws OpenSearchRelatedException {
        // An empty collection returns without any request, for example when loadModules finds no
        // missing defaults.
        if (settings.isEmpty()) {
            return;
        }
        // WAIT_UNTIL makes the call return only once the writes are searchable, so a readSettings
        // right after sees them.
        BulkRequest bulk = new BulkRequest().setRefreshPolicy(WriteRequest.RefreshPolicy.WAIT_UNTIL);
        for (Setting setting : settings) {
            String id = documentId(setting.getModuleId(), setting.getInstanceId(), setting.getName());
            Map<String, Object> document = new HashMap<>();
            document.put("id", id);
            document.put("moduleId", setting.getModuleId());
            document.put("instanceId", setting.getInstanceId());
            document.put("instanceType", setting.getInstanceType());
            document.put("name", setting.getName());
            document.put("type", setting.getType());
            document.put("value", setting.getValue());
            // Indexing with a fixed id replaces an earlier document of the same setting instead of
            // adding a second one.
            bulk.add(new IndexRequest(CONFIGURATION_INDEX).id(id).source(document));
        }
        try {
            BulkResponse response = oss.getClient().bulk(bulk, RequestOptions.DEFAULT);
            // Failed items don't make bulk throw by themselves, so they are turned into an
            // exception here; the items that succeeded stay written.
            if (response.hasFailures()) {
                throw new IOException(response.buildFailureMessage());
            }
        } catch (IOException ex) {
            throw new OpenSearchRelatedException(ex);
        }
    }

    private static Map<String, Setting> instanceDefaults(AbstractModule module, String instanceId, String instanceType) {
        Map<String, Setting> defaults = new LinkedHashMap<>();
        // Every default is normalized to the given module, instance id and type, so the copies
        // carry this instance's ids rather than the template's.
        for (Setting setting : module.getDefaultInstanceConfiguration(instanceType).getSettings().values()) {
            defaults.put(setting.getName(), normalize(setting, module.getModuleId(), instanceId, instanceType, null));
        }
        return defaults;
    }

    private static Setting normalize(Setting setting, String moduleId, String instanceId, String instanceType, String knownType) {
        // A known type, taken from the setting already stored, wins over the setting's own; with
        // neither, the value decides: true gives boolean, "x" gives text, and 5, a map or null
        // give json. The result is always a new SimpleSettingImpl carrying the given ids.
        String type = knownType != null ? knownType : setting.getType();
        if (type == null) {
            type = setting.getValue() instanceof Boolean ? "boolean" : setting.getValue() instanceof String ? "text" : "json";
        }
        return new SimpleSettingImpl(moduleId, instanceId, instanceType, setting.getName(), type, setting.getValue());
    }

    private static String instanceIdOf(Setting setting) {
        // Maps every id that isNoModuleInstanceId accepts onto the one constant, so grouping and
        // lookups see a single module-level id.
        return ModuleConfiguration.isNoModuleInstanceId(setting.getInstanceId())
                ? ModuleConfiguration.NO_MODULE_INSTANCE_ID : setting.getInstanceId();
    }

    private static String documentId(String moduleId, String instanceId, String name) {
        return moduleId + ID_SEPARATOR + instanceId + ID_SEPARATOR + name;
    }

    private static Map<String, Object> instanceEventProperties(String moduleId, String instanceId, String instanceType) {
        // Callers add further entries to this map, as the setting update does with the setting
        // name and setting.
        Map<String, Object> properties = MapUtil.mapOf(EventRegistration.PROPERTY_MODULE_ID, moduleId,
                EventRegistration.PROPERTY_MODULE_INSTANCE_ID, instanceId);
        if (instanceType != null) {
            properties.put(EventRegistration.PROPERTY_INSTANCE_TYPE, instanceType);
        }
        return properties;
    }

    private void postEvent(String topic, Map<String, Object> properties) {
        announce(topic, properties, false);
    }

    /**
     * Delivers the event before returning, so the handlers run while the state is unchanged.
     */
    private void sendEvent(String topic, Map<String, Object> properties) {
        announce(topic, properties, true);
    }

    /**
     * Without EventAdmin the event is only logged and dropped; the change it announces has already
     * been made and is not undone.
     */
    private void announce(String topic, Map<String, Object> properties, boolean synchronous) {
        try {
            EventAdmin eventAdmin = eventAdminTracker.getService();
            if (synchronous) {
                eventAdmin.sendEvent(new Event(topic, properties));
            } else {
                eventAdmin.postEvent(new Event(topic, properties));
            }
        } catch (ServiceNotFoundException ex) {
            LOGGER.error("No EventAdmin for {}.", topic, ex);
        }
    }
}
