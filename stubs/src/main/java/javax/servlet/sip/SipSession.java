// Stand-in for javax.servlet.sip.SipSession of the 1.1 API jar, with the SIP Servlet 2.0 members the code calls.
package javax.servlet.sip;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.Enumeration;

import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.sip.ar.SipApplicationRoutingRegion;

/**
 * A point-to-point SIP relationship, roughly a dialog.
 */
public interface SipSession {
    SipServletRequest createRequest(String method);

    SipApplicationSession getApplicationSession();

    Object getAttribute(String name);

    Enumeration<String> getAttributeNames();

    String getCallId();

    long getCreationTime();

    String getId();

    boolean getInvalidateWhenReady();

    void setInvalidateWhenReady(boolean invalidateWhenReady);

    long getLastAccessedTime();

    Address getLocalParty();

    SipApplicationRoutingRegion getRegion();

    Address getRemoteParty();

    ServletContext getServletContext();

    State getState();

    URI getSubscriberURI();

    void invalidate();

    boolean isValid();

    boolean isReadyToInvalidate();

    void removeAttribute(String name);

    void setAttribute(String name, Object attribute);

    void setHandler(String name) throws ServletException;

    void setOutboundInterface(InetAddress address);

    void setOutboundInterface(InetSocketAddress address);

    /**
     * The INVITE branch of this session that is still active, or null (SIP Servlet 2.0).
     */
    InviteBranch getActiveInviteBranch();

    /**
     * The session keep-alive (RFC 4028 session timer) of this session (SIP Servlet 2.0).
     */
    SessionKeepAlive getKeepAlive();

    /**
     * The forking context this session shares with the sessions of the same forked request (SIP Servlet 2.0).
     */
    ForkingContext getForkingContext();

    /**
     * Dialog states of the session.
     */
    enum State {
        INITIAL, EARLY, CONFIRMED, TERMINATED
    }
}
