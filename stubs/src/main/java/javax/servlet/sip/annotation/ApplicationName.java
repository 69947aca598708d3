// Stand-in for the SIP Servlet 2.0 API type javax.servlet.sip.annotation.ApplicationName, missing from the 1.1 API jar.
package javax.servlet.sip.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * On an injection point: the name of the SIP application whose SipFactory, SipSessionsUtil or
 * TimerService is injected.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.FIELD, ElementType.METHOD, ElementType.PARAMETER})
public @interface ApplicationName {
    String value();
}
