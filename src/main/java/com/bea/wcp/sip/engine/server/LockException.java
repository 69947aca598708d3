package com.bea.wcp.sip.engine.server;

/**
 * A call state is locked by another thread; the caller may retry.
 */
public class LockException extends CallStateException {

    private static final long serialVersionUID = 1L;

    public LockException(String message) {
        super(message);
    }
}
