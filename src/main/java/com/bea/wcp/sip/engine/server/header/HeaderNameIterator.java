package com.bea.wcp.sip.engine.server.header;

import java.util.Iterator;

/**
 * Iterates over stored (lower-case) header names and returns each in its print form.
 */
public class HeaderNameIterator implements Iterator<String> {

    private final Iterator<String> iter;

    public HeaderNameIterator(Iterator<String> iter) {
        this.iter = iter;
    }

    public boolean hasNext() {
        return iter.hasNext();
    }

    public String next() {
        return HeaderTypeUtils.getHeaderPrintName(iter.next());
    }

    public void remove() {
        iter.remove();
    }
}
