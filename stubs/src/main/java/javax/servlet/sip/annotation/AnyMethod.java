// Stand-in for the SIP Servlet 2.0 API type javax.servlet.sip.annotation.AnyMethod, missing from the 1.1 API jar.
package javax.servlet.sip.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a POJO method that handles requests of any SIP method.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.METHOD, ElementType.ANNOTATION_TYPE})
public @interface AnyMethod {
}
