/*
 * Gives the report over the stored check results, or ServiceNotFoundException when a service it
 * needs is missing.
 */
package de.solnotor.bpc.api.security;

import de.solnotor.bpc.api.exception.ServiceNotFoundException;

public interface CheckResultReportService {

    Report getReport() throws ServiceNotFoundException;
}
