// Stand-in for the SIP Servlet 2.0 API type javax.servlet.sip.annotation.SipResponseRange, missing from the 1.1 API jar.
package javax.servlet.sip.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * The inclusive range of response status codes a POJO method, or an annotation applied to one,
 * handles.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.METHOD, ElementType.ANNOTATION_TYPE})
public @interface SipResponseRange {
    int begin();

    int end();
}
