// Stand-in for the SIP Servlet 2.0 API type javax.servlet.sip.AttributeStoreBindingListener, missing from the 1.1 API jar.
package javax.servlet.sip;

import java.util.EventListener;

/**
 * Implemented by an attribute value to learn when it is bound to or unbound from a store.
 */
public interface AttributeStoreBindingListener<T> extends EventListener {
    void valueBound(AttributeStoreBindingEvent<T> event);

    void valueUnbound(AttributeStoreBindingEvent<T> event);
}
