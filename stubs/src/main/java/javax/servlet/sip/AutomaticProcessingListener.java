// Stand-in for the SIP Servlet 2.0 API type javax.servlet.sip.AutomaticProcessingListener, missing from the 1.1 API jar.
package javax.servlet.sip;

import java.util.EventListener;

/**
 * Handed to the container by an application that asks it to process dialogs on its own, e.g.
 * to terminate them.
 */
public interface AutomaticProcessingListener extends EventListener {
}
