/*
 * A CDI stereotype that makes an annotated class a named, application-scoped bean and carries
 * optional peer, origin and destination nodes plus an application ID.
 */
package com.bea.wcp.diameter.beans;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import javax.enterprise.context.ApplicationScoped;
import javax.enterprise.inject.Stereotype;
import javax.inject.Named;

@Stereotype
@Named
@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
@ApplicationScoped
public @interface DiameterBean {
    DiameterNode[] peers() default {};
    DiameterNode[] origins() default {};
    DiameterNode[] destinations() default {};
    int applicationId() default 0;
}
