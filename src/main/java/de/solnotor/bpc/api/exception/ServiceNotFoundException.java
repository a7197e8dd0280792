package de.solnotor.bpc.api.exception;

import de.solnotor.bpc.api.SystemException;

import java.util.Map;

/**
 * No service is registered under the interface that a tracker follows.
 */
public class ServiceNotFoundException extends SystemException {

    public ServiceNotFoundException(Class<?> serviceClass) {
        super(BpcErrorCode.SERVICE_NOT_FOUND, "The service '${service}' is not available.",
                Map.of("service", serviceClass.getName()));
    }
}
