// Stand-in for javax.servlet.sip.SipSessionsUtil of the 1.1 API jar, with the SIP Servlet 2.0 member the code calls.
package javax.servlet.sip;

/**
 * Looks up the application sessions and SIP sessions of an application.
 */
public interface SipSessionsUtil {
    SipApplicationSession getApplicationSessionById(String applicationSessionId);

    SipApplicationSession getApplicationSessionByKey(String applicationSessionKey, boolean create);

    SipSession getCorrespondingSipSession(SipSession session, String headerName);

    /**
     * The application session of the current invocation, or null outside of one (SIP Servlet 2.0).
     */
    SipApplicationSession getCurrentApplicationSession();
}
