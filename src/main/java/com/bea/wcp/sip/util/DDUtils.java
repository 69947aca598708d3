package com.bea.wcp.sip.util;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Reading of deployment-descriptor DOM elements.
 */
public final class DDUtils {

    private DDUtils() {
    }

    /**
     * The trimmed text of the first child element of parent named name, or null when parent has
     * no such child.
     */
    public static String getElementText(Element parent, String name) {
        for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n.getNodeType() == Node.ELEMENT_NODE && name.equals(((Element) n).getTagName())) {
                return n.getTextContent().trim();
            }
        }
        return null;
    }
}
