package de.solnotor.bpc.api.exception;

public enum BpcErrorCode implements ErrorCode {
    VALIDATION_MISSING_INPUT,
    VALIDATION_INVALID_INPUT,
    SERVICE_NOT_FOUND,
    DATABASE_DATASOURCE_NOT_FOUND,
    FILE_STORAGE_BAD_REQUEST,
    FILE_STORAGE_INTERNAL_ERROR
}
