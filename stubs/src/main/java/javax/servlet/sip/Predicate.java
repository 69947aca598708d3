// Stand-in for the SIP Servlet 2.0 API type javax.servlet.sip.Predicate, missing from the 1.1 API jar.
package javax.servlet.sip;

/**
 * A condition on a SIP message, named by a SipPredicate annotation on a POJO method.
 */
public interface Predicate<T extends SipServletMessage> {
    boolean apply(T message);
}
