// Stand-in for the SIP Servlet 2.0 API type javax.servlet.sip.Flow, missing from the 1.1 API jar.
package javax.servlet.sip;

/**
 * An RFC 5626 (SIP outbound) flow between a local and a remote address.
 */
public interface Flow {
    SipURI getLocalURI();

    SipURI getRemoteURI();

    String getToken();

    String getTransport();
}
