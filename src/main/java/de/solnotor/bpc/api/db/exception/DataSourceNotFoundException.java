/*
 * Fixes the code DATABASE_DATASOURCE_NOT_FOUND, which maps to HTTP 500, together with the message
 * key.
 */
package de.solnotor.bpc.api.db.exception;

import de.solnotor.bpc.api.SystemException;
import de.solnotor.bpc.api.exception.BpcErrorCode;

import java.util.Map;

/**
 * No data source of that name is configured, or it could not be opened.
 */
public class DataSourceNotFoundException extends SystemException {

    public DataSourceNotFoundException(String dataSourceName, Throwable cause) {
        // String.valueOf turns a null name into the text null, since Map.of refuses null values.
        super(BpcErrorCode.DATABASE_DATASOURCE_NOT_FOUND, "The data source '${dataSource}' does not exist.",
                Map.of("dataSource", String.valueOf(dataSourceName)), cause);
    }
}
