/*
 * Always uses MODULE_NOT_FOUND, status 404, with the module id as the only message parameter.
 */
package de.solnotor.bpc.api.exception;

import de.solnotor.bpc.api.SystemException;

import java.util.Map;

public class ModuleNotFoundException extends SystemException {

    public ModuleNotFoundException(String moduleId) {
        super(BpcErrorCode.MODULE_NOT_FOUND, "The module '${moduleId}' does not exist.", Map.of("moduleId", moduleId));
    }
}
