// Stand-in for the SIP Servlet 2.0 API type javax.servlet.sip.FlowListener, missing from the 1.1 API jar.
package javax.servlet.sip;

import java.util.EventListener;

/**
 * Notified when an RFC 5626 flow fails.
 */
public interface FlowListener extends EventListener {
    void flowFailed(FlowFailedEvent event);
}
