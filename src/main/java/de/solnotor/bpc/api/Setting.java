/*
 * Identifies a setting by module, instance and name, and offers its value both raw and as a typed
 * SettingValue.
 */
package de.solnotor.bpc.api;

/**
 * One named value of a module ({@code instanceId} "noinstance") or of a module instance.
 */
public interface Setting {

    String getModuleId();

    String getInstanceId();

    String getInstanceType();

    String getName();

    /**
     * The kind of value, such as "text", "boolean" or "json".
     */
    String getType();

    Object getValue();

    SettingValue getSettingValue();
}
