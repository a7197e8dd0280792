/*
 * Creates log-service instances through TestBackend with settings built by settings(). That method
 * starts from one valid set of settings and overrides a single key, so each refusal changes
 * exactly one field. The valid case first registers a data source under the name the settings
 * refer to and removes it in a finally block. assertRefused checks both the error code and the
 * field that the SettingException names.
 */
package de.solnotor.bpc.logservice;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import de.solnotor.bpc.api.ModuleManager;
import de.solnotor.bpc.api.SettingException;
import de.solnotor.bpc.api.exception.BpcErrorCode;
import de.solnotor.bpc.core.TestProgram;
import de.solnotor.bpc.core.httpproxy.TestBackend;

import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.osgi.service.cm.Configuration;
import org.osgi.service.cm.ConfigurationAdmin;

/**
 * The validator as the module manager asks it when the settings of a log-service instance are
 * stored.
 */
class LogServiceModuleInstanceSettingsValidatorTest {

    private static final String DATA_SOURCE = "logservice-ds";

    private static Map<String, Object> settings(String name, Object value) {
        // Copied into a HashMap because the map from Map.of is unmodifiable and the put below
        // would throw.
        Map<String, Object> settings = new HashMap<>(Map.of(
                "parentKeyFields", "orderId",
                "parentFields", List.of(Map.of("name", "orderId")),
                "filestorageReadRestriction", Map.of("roles", List.of("reader")),
                "openSearchLoggingEnabled", true,
                "openSearchParentIndex", "logservice-orders",
                "openSearchChildIndex", "logservice-order-items",
                "rdmsLoggingEnabled", true,
                "rdmsDataSourceName", DATA_SOURCE,
                "rdmsParentTable", "logservice_orders"));
        // put replaces the valid value for that name, so exactly one setting differs from the
        // valid set.
        settings.put(name, value);
        return settings;
    }

    @Test
    void acceptsAValidInstance() throws Exception {
        // A factory configuration whose dataSourceName matches DATA_SOURCE, so the validator finds
        // the data source that the settings refer to.
        Configuration dataSource = TestProgram.service(ConfigurationAdmin.class).createFactoryConfiguration("org.ops4j.datasource", null);
        dataSource.update(new Hashtable<>(Map.of("dataSourceName", DATA_SOURCE, "url", "jdbc:postgresql://127.0.0.1:5432/test")));
        try {
            // parentKeyFields is passed with the value it already has, so the instance gets the
            // unchanged valid set.
            String instanceId = TestBackend.createInstance("logservice", "default", settings("parentKeyFields", "orderId"));
            LogServiceModule module = TestProgram.service(ModuleManager.class).getModuleByClass(LogServiceModule.class);
            assertEquals("logservice-orders", module.getModuleInstanceById(instanceId).getConfiguration().getSettingValue("openSearchParentIndex").asString());
            TestBackend.deleteInstance("logservice", instanceId);
        } finally {
            dataSource.delete();
        }
    }

    @Test
    void refusesMissingParentKeyFieldsBadIndexNameAndUnknownDataSource() {
        assertRefused(BpcErrorCode.VALIDATION_MISSING_INPUT, "parentKeyFields", "");
        // OpenSearch index names must be lowercase and may not contain "*", so "Orders*" breaks
        // both rules.
        assertRefused(BpcErrorCode.VALIDATION_INVALID_INPUT, "openSearchParentIndex", "Orders*");
        assertRefused(BpcErrorCode.VALIDATION_INVALID_INPUT, "rdmsDataSourceName", "logservice-no-such-ds");
    }

    private static void assertRefused(BpcErrorCode errorCode, String name, Object value) {
        SettingException ex = assertThrows(SettingException.class,
                () -> TestBackend.createInstance("logservice", "default", settings(name, value)));
        assertEquals(errorCode, ex.getErrorCode());
        // The exception's field parameter must name the setting that was overridden, not some
        // other invalid value.
        assertEquals(name, ex.getParams().get("field"));
    }
}
