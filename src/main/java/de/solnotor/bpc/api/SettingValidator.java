/*
 * Offers two checks, one for a single Setting and one for all settings of an instance at once,
 * each with a matching canValidate. A refusal is thrown as a ValidationException; milder problems
 * come back as a list of warnings.
 */
package de.solnotor.bpc.api;

import de.solnotor.bpc.api.exception.FrontendWarningException;

import java.util.List;
import java.util.Map;

/**
 * Asked, as a registered service, before a setting or the settings of an instance are stored.
 */
public interface SettingValidator {

    void destroy();

    boolean canValidate(String moduleId, String moduleInstanceId, String instanceType);

    boolean canValidate(Setting setting);

    List<FrontendWarningException> validate(Setting setting) throws ValidationException;

    List<FrontendWarningException> validate(String moduleId, String moduleInstanceId, String instanceType,
            Map<String, Setting> settings) throws ValidationException;
}
