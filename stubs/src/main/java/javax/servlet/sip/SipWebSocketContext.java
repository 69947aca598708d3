// Stand-in for the SIP Servlet 2.0 API type javax.servlet.sip.SipWebSocketContext, missing from the 1.1 API jar.
package javax.servlet.sip;

/**
 * A WebSocket connection context usable for SIP.
 */
public interface SipWebSocketContext {
}
