package com.bea.wcp.profile;

/**
 * A change to a profile subscription (such as its expiry) could not be made.
 */
public class SubscriptionModificationFailedException extends ProfileException {

    private static final long serialVersionUID = 1L;

    public SubscriptionModificationFailedException(String message) {
        super(message);
    }
}
