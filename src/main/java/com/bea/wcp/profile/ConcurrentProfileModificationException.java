package com.bea.wcp.profile;

/**
 * A profile update lost against another writer of the same document.
 */
public class ConcurrentProfileModificationException extends ProfileException {

    private static final long serialVersionUID = 1L;

    public ConcurrentProfileModificationException(String message) {
        super(message);
    }
}
