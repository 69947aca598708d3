// Stand-in for the SIP Servlet 2.0 API type javax.servlet.sip.AttributeStoreListener, missing from the 1.1 API jar.
package javax.servlet.sip;

import java.util.EventListener;

/**
 * An application listener notified of attribute changes in attribute stores.
 */
public interface AttributeStoreListener<T> extends EventListener {
    void attributeAdded(AttributeStoreBindingEvent<T> event);

    void attributeRemoved(AttributeStoreBindingEvent<T> event);

    void attributeReplaced(AttributeStoreBindingEvent<T> event);
}
