package com.bea.wcp.profile;

/**
 * A profile operation (read, update, subscription) failed.
 */
public class ProfileException extends Exception {

    private static final long serialVersionUID = 1L;

    public ProfileException(String message) {
        super(message);
    }

    public ProfileException(String message, Throwable cause) {
        super(message, cause);
    }
}
