/*
 * Annotation kept at runtime on REST methods, naming one right and one role; holding either one
 * grants access.
 */
package de.solnotor.bpc.jaxrs;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * The REST operation answers only a session that holds the role or the right: without a
 * session it gives 401, without either 403.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface BpcRoleOrRightRequired {

    /**
     * Neither element has a default, so every use must name both a right and a role.
     */
    String right();

    String role();
}
