// Stand-in for the SIP Servlet 2.0 API type javax.servlet.sip.ForkingContext, missing from the 1.1 API jar.
package javax.servlet.sip;

import java.util.Set;

/**
 * The SipSessions derived from one initial request by forking, with the attributes they share.
 */
public interface ForkingContext extends AttributeStore {
    SipServletRequest createRequest(String method);

    Set<SipSession> getSipSessions();

    boolean isValid();

    void terminateDialogs(AutomaticProcessingListener listener, SipSession... exclude);

    boolean getAttributeCloningEnabled();

    void setAttributeCloningEnabled(boolean cloneAttributes);
}
