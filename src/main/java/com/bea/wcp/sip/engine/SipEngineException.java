package com.bea.wcp.sip.engine;

/**
 * The engine could not process a SIP message; the caller answers or drops it.
 */
public class SipEngineException extends Exception {

    private static final long serialVersionUID = 1L;

    public SipEngineException(String message) {
        super(message);
    }

    public SipEngineException(Throwable cause) {
        super(cause);
    }
}
