/*
 * Always uses MODULE_INSTANCE_NOT_FOUND, which maps to HTTP 404.
 */
package de.solnotor.bpc.api.exception;

import de.solnotor.bpc.api.SystemException;

import java.util.Map;

public class ModuleInstanceNotFoundException extends SystemException {

    public ModuleInstanceNotFoundException(String moduleId, String instanceId) {
        // String.valueOf lets a null instance id through as the text null, because Map.of rejects
        // null values.
        super(BpcErrorCode.MODULE_INSTANCE_NOT_FOUND, "The module '${moduleId}' has no instance '${instanceId}'.",
                Map.of("moduleId", moduleId, "instanceId", String.valueOf(instanceId)));
    }
}
