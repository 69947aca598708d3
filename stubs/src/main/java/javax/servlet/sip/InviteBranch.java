// Stand-in for the SIP Servlet 2.0 API type javax.servlet.sip.InviteBranch, missing from the 1.1 API jar.
package javax.servlet.sip;

/**
 * One branch of an INVITE transaction of a SipSession, with its own attributes.
 */
public interface InviteBranch extends AttributeStore {
    SipServletResponse createResponse(int statusCode, String reasonPhrase);

    SipServletResponse getFinalResponse();

    UAMode getMode();

    SipServletRequest getRequest();

    SipSession getSession();
}
