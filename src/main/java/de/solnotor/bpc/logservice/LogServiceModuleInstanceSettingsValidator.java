/*
 * Validates the settings of "logservice" module instances, one setting at a time and as a whole
 * set. The canValidate overloads pick which module instances and which setting names reach the
 * validators. validate(Setting) checks single values, either for a non-empty string or against a
 * JSON schema through the inherited validateJsonSchemaOfSetting. The set-level validate applies
 * cross-setting rules for OpenSearch and relational database logging and looks up the data source
 * through a tracked DatabaseManager. Failures are reported by throwing ValidationException, and
 * both validate methods return null when nothing fails.
 */
package de.solnotor.bpc.logservice;

import de.solnotor.bpc.api.BpcServicesTracker;
import de.solnotor.bpc.api.JsonSchemaSettingValidator;
import de.solnotor.bpc.api.ModuleConfiguration;
import de.solnotor.bpc.api.Setting;
import de.solnotor.bpc.api.ValidationException;
import de.solnotor.bpc.api.db.DatabaseManager;
import de.solnotor.bpc.api.exception.BpcErrorCode;
import de.solnotor.bpc.api.exception.FrontendWarningException;
import de.solnotor.bpc.api.exception.LogServiceException;
import de.solnotor.bpc.api.exception.ServiceNotFoundException;
import de.solnotor.bpc.core.exception.CoreErrorCode;
import de.solnotor.bpc.core.opensearch.IndexNameValidator;
import de.solnotor.bpc.util.MapUtil;
import de.solnotor.bpc.util.StringUtil;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.osgi.framework.BundleContext;
import org.osgi.service.cm.Configuration;

/**
 * Validator for the settings of the log service.
 */
public class LogServiceModuleInstanceSettingsValidator extends JsonSchemaSettingValidator {


    private static final Logger LOGGER = LogManager.getLogger(LogServiceModuleInstanceSettingsValidator.class);

    /**
     * Tracks the DatabaseManager service. It is created once in the constructor and used only by
     * the set-level validate to check that the configured data source exists.
     */
    private final BpcServicesTracker<DatabaseManager> databaseManagerTracker;

    public LogServiceModuleInstanceSettingsValidator(BundleContext bundleContext) {
        super(bundleContext);
        this.databaseManagerTracker = new BpcServicesTracker<>(bundleContext, DatabaseManager.class);
    }

    @Override
    public void destroy() {
        LOGGER.info("destroy");
        BpcServicesTracker.stopAll(this);
    }

    @Override
    public boolean canValidate(String moduleId,
                               String moduleInstanceId,
                               String instanceType) {

        // The module id is compared case-insensitively, so "LogService" also passes. Ids for which
        // isNoModuleInstanceId is true are rejected, so only concrete instances are validated.
        return "logservice".equalsIgnoreCase(moduleId) && !ModuleConfiguration.isNoModuleInstanceId(moduleInstanceId);
    }

    @Override
    public boolean canValidate(Setting setting) {
        // List.contains compares names case-sensitively, while validate(Setting) uses
        // equalsIgnoreCase. A setting named "ParentKeyFields" is therefore never routed to
        // validate(Setting).
        List<String> settingsToValidate = Arrays.asList(
                "parentKeyFields",
                "childKeyFields",
                "parentFields",
                "childFields",
                "filestorageReadRestriction",
                "filestorageWriteRestriction"
        );
        return settingsToValidate.contains(setting.getName());
    }

    @Override
    public List<FrontendWarningException> validate(Setting setting) throws ValidationException {
        LOGGER.info("validate setting:{}", setting);
        if ("parentKeyFields".equalsIgnoreCase(setting.getName())) {
            // The pattern match fails for null and for non-String values, so a number or a null
            // value is reported as missing input, just like an empty string.
            if (!(setting.getValue() instanceof String parentKeyFieldsValue) || StringUtil.isNullOrEmpty(parentKeyFieldsValue))
                throw new ValidationException(BpcErrorCode.VALIDATION_MISSING_INPUT, "${field}: The parent key fields are missing.", MapUtil.mapOf("field", "parentKeyFields"));
        }
        if ("childKeyFields".equalsIgnoreCase(setting.getName())) {

        }
        // Both field lists must always conform to their JSON schema, and the inherited helper does
        // the check.
        if ("parentFields".equalsIgnoreCase(setting.getName()) || "childFields".equalsIgnoreCase(setting.getName())) {
            validateJsonSchemaOfSetting(setting);
        }

        if ("filestorageReadRestriction".equalsIgnoreCase(setting.getName()) || "filestorageWriteRestriction".equalsIgnoreCase(setting.getName())) {
            // The restrictions are optional. A null value, a non-Map value or an empty map skips
            // the schema check, so only a map with at least one entry is validated.
            if (setting.getValue() instanceof Map settingMap && !settingMap.isEmpty()) {
                validateJsonSchemaOfSetting(setting);
            }
        }
        // A passing setting produces no warnings, and the method returns null rather than an empty
        // list.
        return null;
    }

    @Override
    public List<FrontendWarningException> validate(String moduleId, String moduleInstanceId, String instanceType, Map<String, Setting> settings) throws ValidationException {
        LOGGER.info("validate moduleId={}, moduleInstanceId={}, instanceType={}, settings:...", moduleId, moduleInstanceId, instanceType);

        Setting openSearchLoggingEnabledSetting = settings.get("openSearchLoggingEnabled");
        // The cast unboxes the value. A non-Boolean value throws ClassCastException, and a null
        // value throws NullPointerException, instead of a ValidationException. When the setting is
        // absent, the OpenSearch rules are skipped entirely.
        if (openSearchLoggingEnabledSetting != null && (Boolean) openSearchLoggingEnabledSetting.getValue()) {
            Setting openSearchParentIndexSetting = settings.get("openSearchParentIndex");
            if (openSearchParentIndexSetting == null || StringUtil.isNullOrEmpty((String) openSearchParentIndexSetting.getValue()))
                throw new ValidationException(BpcErrorCode.VALIDATION_MISSING_INPUT, "${field}: The name of the parent index is missing.", MapUtil.mapOf(
                        "field",
                        "openSearchParentIndex"));

            String parentIndexName = (String) openSearchParentIndexSetting.getValue();
            // The parameter map fills the ${field} and ${indexName} placeholders of the message,
            // for example "openSearchParentIndex" and the rejected name.
            if (!IndexNameValidator.isValidIndexName(parentIndexName))
                throw new ValidationException(
                        BpcErrorCode.VALIDATION_INVALID_INPUT,
                        "${field}: The parent index name '${indexName}' is invalid.",
                        MapUtil.mapOf(
                                "field",
                                "openSearchParentIndex",
                                "indexName",
                                parentIndexName
                        ));

            // The child index is optional. A missing setting, or a null or empty value, passes,
            // and only a non-empty name is checked. This message uses the placeholder key "index"
            // rather than "indexName".
            Setting openSearchChildIndexSetting = settings.get("openSearchChildIndex");
            if (openSearchChildIndexSetting != null) {
                String childIndexName = (String) openSearchChildIndexSetting.getValue();
                if (!StringUtil.isNullOrEmpty(childIndexName) && !IndexNameValidator.isValidIndexName(childIndexName))
                    throw new ValidationException(
                            BpcErrorCode.VALIDATION_INVALID_INPUT,
                            "${field}: The child index name '${index}' is invalid.",
                            MapUtil.mapOf(
                                    "field",
                                    "openSearchChildIndex",
                                    "index",
                                    childIndexName
                            ));
            }
        }


        // This block is independent of the OpenSearch block. When both logging targets are
        // enabled, both are checked, and the first failure found ends validation.
        Setting rdmsLogginEnabledSetting = settings.get("rdmsLoggingEnabled");
        if (rdmsLogginEnabledSetting != null && (Boolean) rdmsLogginEnabledSetting.getValue()) {
            Setting rdmsDataSourceNameSetting = settings.get("rdmsDataSourceName");
            // The pattern variable rdmsDataSourceName is still in scope after this statement
            // because the if throws whenever the match fails. The lookup below relies on it.
            if (rdmsDataSourceNameSetting == null || !(rdmsDataSourceNameSetting.getValue() instanceof String rdmsDataSourceName) || StringUtil.isNullOrEmpty(rdmsDataSourceName))
                throw new ValidationException(BpcErrorCode.VALIDATION_MISSING_INPUT, "${field}: The data source name is missing.", MapUtil.mapOf("field", "rdmsDataSourceName"));

            Setting rdmsParentTableSetting = settings.get("rdmsParentTable");
            if (rdmsParentTableSetting == null || !(rdmsParentTableSetting.getValue() instanceof String rdmsParentTable) || StringUtil.isNullOrEmpty(rdmsParentTable))
                throw new ValidationException(BpcErrorCode.VALIDATION_MISSING_INPUT, "${field}: The parent table is missing.", MapUtil.mapOf("field", "rdmsParentTable"));

            // Only the data source's existence is checked. A missing data source and a
            // ServiceNotFoundException keep their own error codes. Every other exception from the
            // lookup is rethrown as a ValidationException with CoreErrorCode.UNEXPECTED.
            try {
                // If no DatabaseManager can be obtained, the ServiceNotFoundException is caught
                // below and keeps its own error code.
                DatabaseManager databaseManager = this.databaseManagerTracker.getService();
                Configuration dataSourceConfiguration = databaseManager.getDataSourceConfiguration(rdmsDataSourceName);
                if (dataSourceConfiguration == null) {
                    // This exception is thrown inside the try so that its catch clause turns it
                    // into a ValidationException with the same code, message key and parameters.
                    // The specific catch clauses must come before the generic Exception clause, or
                    // they would be unreachable.
                    throw new LogServiceException(
                            BpcErrorCode.VALIDATION_INVALID_INPUT,
                            "${field}: The data source '${fieldValue}' does not exist",
                            MapUtil.mapOf(
                                    "field", "rdmsDataSourceName",
                                    "fieldValue", rdmsDataSourceName
                            ));
                }

            } catch (ServiceNotFoundException ex) {
                // Only the error code and plain message are carried over, with no placeholder
                // parameters.
                throw new ValidationException(ex.getErrorCode(), ex.getMessage(), ex);
            } catch (LogServiceException ex) {
                throw new ValidationException(ex.getErrorCode(), ex.getMessageKey(), ex.getParams(), ex);
            } catch (Exception ex) {
                // Any other failure during the lookup is reported as CoreErrorCode.UNEXPECTED and
                // names the data source that was being looked up.
                throw new ValidationException(CoreErrorCode.UNEXPECTED, "${field}: Could not get the data source configuration of '${fieldValue}'",
                        MapUtil.mapOf("field", "rdmsDataSourceName",
                                "fieldValue", rdmsDataSourceName), ex);
            }
        }
        // Passing all rules yields null, not an empty warning list.
        return null;
    }

}
