package com.bea.wcp.sip.engine.server.setup;

/**
 * The SIP annotations of an application, or of a servlet POJO, could not be read or are not
 * valid; the deployment of that module fails.
 */
public class SipAnnotationParsingException extends Exception {

    private static final long serialVersionUID = 1L;

    public SipAnnotationParsingException(String message) {
        super(message);
    }

    public SipAnnotationParsingException(Throwable cause) {
        super(cause);
    }
}
