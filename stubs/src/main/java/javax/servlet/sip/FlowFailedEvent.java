// Stand-in for the SIP Servlet 2.0 API type javax.servlet.sip.FlowFailedEvent, missing from the 1.1 API jar.
package javax.servlet.sip;

import java.util.EventObject;

/**
 * Tells FlowListeners that a flow failed; the flow is the event's source.
 */
public class FlowFailedEvent extends EventObject {
    private static final long serialVersionUID = 1L;

    public FlowFailedEvent(Flow flow) {
        super(flow);
    }
}
