// Stand-in for the SIP Servlet 2.0 API type javax.servlet.sip.annotation.SipPredicate, missing from the 1.1 API jar.
package javax.servlet.sip.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import javax.servlet.sip.Predicate;

/**
 * The predicate a message must satisfy for a POJO method to handle it; the class needs a
 * no-argument constructor.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.METHOD, ElementType.ANNOTATION_TYPE})
public @interface SipPredicate {
    Class<? extends Predicate> value();
}
