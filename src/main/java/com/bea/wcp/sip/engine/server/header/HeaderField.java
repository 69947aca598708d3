package com.bea.wcp.sip.engine.server.header;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * All values of one header in a message, in order. The values are kept in their stored form
 * (a String, or a parsed value such as HeaderVia, HeaderCSeq, an address or an Integer).
 */
public class HeaderField implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String lowerName;
    private final List<Object> values = new ArrayList<Object>(1);

    public HeaderField(String lowerName) {
        this.lowerName = lowerName;
    }

    public String getLowerName() {
        return lowerName;
    }

    public void addValue(Object value) {
        values.add(value);
    }

    public int countValues() {
        return values.size();
    }

    public Object getValue(int index) {
        return values.get(index);
    }

    public boolean isMultivalued() {
        return values.size() > 1;
    }

    public Iterator<Object> iterator() {
        return values.iterator();
    }
}
