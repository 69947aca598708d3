package com.bea.wcp.sip.engine.server.ar;

/**
 * An application router could not be loaded or started.
 */
public class ApplicationRouterException extends Exception {
    private static final long serialVersionUID = 1L;

    public ApplicationRouterException(String message) {
        super(message);
    }

    public ApplicationRouterException(Throwable cause) {
        super(cause);
    }
}
