// Stand-in for the SIP Servlet 2.0 API type javax.servlet.sip.annotation.SipApplicationSessionScoped, missing from the 1.1 API jar.
package javax.servlet.sip.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Inherited;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import javax.enterprise.context.NormalScope;

/**
 * CDI normal scope bound to the SipApplicationSession current for the invocation.
 */
@NormalScope
@Inherited
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.TYPE, ElementType.METHOD, ElementType.FIELD})
public @interface SipApplicationSessionScoped {
}
