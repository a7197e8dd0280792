/*
 * Annotation kept at runtime, so the summary and description can be read from the REST method by
 * reflection; both elements are required.
 */
package de.solnotor.bpc.jaxrs;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * The documentation of a REST operation, in AsciiDoc.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface OperationDescription {

    String summary();

    String description();
}
