// Stand-in for the SIP Servlet 2.0 API type javax.servlet.sip.AttributeStoreBindingEvent, missing from the 1.1 API jar.
package javax.servlet.sip;

import java.util.EventObject;

/**
 * An attribute bound to or unbound from an attribute store; the store is the event's source.
 */
public class AttributeStoreBindingEvent<T> extends EventObject {
    private static final long serialVersionUID = 1L;

    private final String name;

    public AttributeStoreBindingEvent(T store, String name) {
        super(store);
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
