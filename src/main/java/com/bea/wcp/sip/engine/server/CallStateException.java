package com.bea.wcp.sip.engine.server;

/**
 * A call state could not be read, locked or written; an I/O failure of the call-state store
 * (CallStateManager handles it as an IOException).
 */
public class CallStateException extends java.io.IOException {

    private static final long serialVersionUID = 1L;

    public CallStateException(String message) {
        super(message);
    }

    public CallStateException(String message, Throwable cause) {
        super(message, cause);
    }
}
