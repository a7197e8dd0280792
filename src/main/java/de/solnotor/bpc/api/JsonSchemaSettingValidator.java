/*
 * Checks a setting's value against a draft-7 JSON schema loaded from the validator's own bundle. A
 * missing schema, an unreadable schema or any schema violation becomes a ValidationException.
 * Subclasses supply the rest of SettingValidator.
 */
package de.solnotor.bpc.api;

import de.solnotor.bpc.api.exception.BpcErrorCode;
import de.solnotor.bpc.util.MapUtil;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Set;
import java.util.stream.Collectors;

import org.osgi.framework.BundleContext;
import org.osgi.framework.FrameworkUtil;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.networknt.schema.JsonSchema;
import com.networknt.schema.JsonSchemaFactory;
import com.networknt.schema.SpecVersion;
import com.networknt.schema.ValidationMessage;

/**
 * A validator that can check a setting's value against the JSON schema shipped for it, at
 * {@code schemas/<moduleId>/<settingName>.json} in the validator's bundle.
 */
public abstract class JsonSchemaSettingValidator implements SettingValidator {

    /**
     * Shared by all instances and reused for every check.
     */
    private static final ObjectMapper OBJECT_MAPPER = new ObjectMapper();
    private static final JsonSchemaFactory SCHEMA_FACTORY = JsonSchemaFactory.getInstance(SpecVersion.VersionFlag.V7);

    protected final BundleContext bundleContext;

    protected JsonSchemaSettingValidator(BundleContext bundleContext) {
        this.bundleContext = bundleContext;
    }

    protected void validateJsonSchemaOfSetting(Setting setting) throws ValidationException {
        String path = "schemas/" + setting.getModuleId() + "/" + setting.getName() + ".json";
        // getClass() is the concrete subclass, so the schema is found in the bundle that ships the
        // subclass. Example: module "m1" with setting "port" gives schemas/m1/port.json.
        URL schemaUrl = FrameworkUtil.getBundle(getClass()).getResource(path);
        // A setting without a schema is refused, not passed.
        if (schemaUrl == null) {
            throw new ValidationException(BpcErrorCode.VALIDATION_INVALID_INPUT, "${field}: There is no JSON schema to check it against.",
                    MapUtil.mapOf("field", setting.getName()));
        }
        Set<ValidationMessage> violations;
        // The schema is read anew on every call, and try-with-resources closes the stream.
        try (InputStream in = schemaUrl.openStream()) {
            JsonSchema schema = SCHEMA_FACTORY.getSchema(in);
            // valueToTree turns the setting's Java value into a JSON tree the schema can check.
            violations = schema.validate(OBJECT_MAPPER.valueToTree(setting.getValue()));
        } catch (IOException ex) {
            throw new ValidationException(BpcErrorCode.VALIDATION_INVALID_INPUT, "${field}: The JSON schema could not be read.",
                    MapUtil.mapOf("field", setting.getName()), ex);
        }
        if (!violations.isEmpty()) {
            // All violation messages are joined with "; " into one text, e.g. "port: msg1; msg2".
            throw new ValidationException(BpcErrorCode.VALIDATION_INVALID_INPUT, "${field}: ${violations}",
                    MapUtil.mapOf("field", setting.getName(), "violations",
                            violations.stream().map(ValidationMessage::getMessage).collect(Collectors.joining("; "))));
        }
    }
}
