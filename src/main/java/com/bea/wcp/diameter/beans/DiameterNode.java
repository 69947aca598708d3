/*
 * A host and realm pair that can only be used as a member of other annotations, such as
 * DiameterBean's node lists.
 */
package com.bea.wcp.diameter.beans;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.ANNOTATION_TYPE)
@Retention(RetentionPolicy.RUNTIME)
public @interface DiameterNode {
    String host() default "";
    String realm() default "";
}
