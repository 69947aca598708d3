package com.bea.wcp.sip.engine.server;

/**
 * A call state could not be read, locked or written.
 */
public class CallStateException extends Exception {

    private static final long serialVersionUID = 1L;

    public CallStateException(String message) {
        super(message);
    }

    public CallStateException(String message, Throwable cause) {
        super(message, cause);
    }
}
