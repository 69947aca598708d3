package com.bea.wcp.sip.store;

import com.bea.wcp.sip.engine.server.CallStateException;

/**
 * The store failed to write, remove or unlock a call state.
 */
public class StoreException extends CallStateException {

    private static final long serialVersionUID = 1L;

    public StoreException(String message) {
        super(message);
    }

    public StoreException(String message, Throwable cause) {
        super(message, cause);
    }
}
