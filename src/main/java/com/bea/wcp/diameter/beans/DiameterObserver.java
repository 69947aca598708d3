/*
 * A CDI qualifier with a required code, and because code is a binding member, qualifiers match
 * only when their code values are equal.
 */
package com.bea.wcp.diameter.beans;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import javax.inject.Qualifier;

@Qualifier
@Target({ElementType.PARAMETER, ElementType.METHOD, ElementType.FIELD, ElementType.CONSTRUCTOR})
@Retention(RetentionPolicy.RUNTIME)
public @interface DiameterObserver {
    int code();
}
