// Stand-in for the SIP Servlet 2.0 API type javax.servlet.sip.AttributeStore, missing from the 1.1 API jar.
package javax.servlet.sip;

import java.util.Set;

/**
 * A container-managed object that holds named attributes.
 */
public interface AttributeStore {
    Object getAttribute(String name);

    void setAttribute(String name, Object attribute);

    void removeAttribute(String name);

    Set<String> getAttributeNameSet();

    void clearAttributes();
}
