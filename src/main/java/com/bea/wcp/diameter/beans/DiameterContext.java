/*
 * A runtime annotation for parameters, methods, fields and constructors that carries a Diameter
 * application ID, which defaults to 0.
 */
package com.bea.wcp.diameter.beans;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target({ElementType.PARAMETER, ElementType.METHOD, ElementType.FIELD, ElementType.CONSTRUCTOR})
@Retention(RetentionPolicy.RUNTIME)
public @interface DiameterContext {
    int applicationId() default 0;
}
