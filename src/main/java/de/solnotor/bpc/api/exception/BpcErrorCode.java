/*
 * The API's own error codes. Each constant's enum name serves as ErrorCode.name, and its number is
 * the HTTP status it reports.
 */
package de.solnotor.bpc.api.exception;

public enum BpcErrorCode implements ErrorCode {
    /**
     * Client errors map to 400, 403 or 404, a missing service maps to 503, and the rest map to
     * 500.
     */
    VALIDATION_MISSING_INPUT(400),
    VALIDATION_INVALID_INPUT(400),
    SERVICE_NOT_FOUND(503),
    DATABASE_DATASOURCE_NOT_FOUND(500),
    FILE_STORAGE_BAD_REQUEST(400),
    FILE_STORAGE_INTERNAL_ERROR(500),
    FILE_STORAGE_FORBIDDEN(403),
    FILE_STORAGE_NOT_FOUND(404),
    MODULE_NOT_FOUND(404),
    MODULE_INSTANCE_NOT_FOUND(404),
    OPENSEARCH_ERROR(500),
    OPENSEARCH_INDEX_NOT_FOUND(404),
    SETTING_ERROR(500);

    private final int httpStatus;

    BpcErrorCode(int httpStatus) {
        this.httpStatus = httpStatus;
    }

    @Override
    public int getHttpStatus() {
        return httpStatus;
    }
}
