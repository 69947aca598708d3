package com.bea.wcp.sip.engine.server.header;

/**
 * The value of a CSeq header: sequence number and method.
 */
public final class HeaderCSeq implements HeaderValue {

    private static final long serialVersionUID = 1L;

    private final long number;
    private final String method;

    public HeaderCSeq(long number, String method) {
        this.number = number;
        this.method = method;
    }

    public long getNumber() {
        return number;
    }

    public String getMethod() {
        return method;
    }

    public Object clone() {
        // immutable, so it can be shared
        return this;
    }

    public String toString() {
        return number + " " + method;
    }
}
