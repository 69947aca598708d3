package com.bea.wcp.sip.engine.server;

/**
 * A call state is owned by another cluster; messages for it are forwarded there.
 */
public class LockFailedInvalidClusterException extends LockException {

    private static final long serialVersionUID = 1L;

    private final long ownerClusterId;

    public LockFailedInvalidClusterException(String message, long ownerClusterId) {
        super(message);
        this.ownerClusterId = ownerClusterId;
    }

    public long getOwnerClusterId() {
        return ownerClusterId;
    }
}
