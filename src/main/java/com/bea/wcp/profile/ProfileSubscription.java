package com.bea.wcp.profile;

import java.io.Serializable;

import javax.servlet.sip.SipApplicationSession;

/**
 * A subscription of an application session to changes of a profile document.
 */
public interface ProfileSubscription {

    enum ProfileSubscriptionState {
        PENDING, ACTIVE, TERMINATED
    }

    ProfileSubscriptionState getSubscriptionState();

    SipApplicationSession getApplicationSession();

    /** The selector of the document subscribed to. */
    String getDocumentSelector();

    /** What the application attached to the subscription. */
    Serializable getInfo();

    void cancel();

    /** Seconds until the subscription expires, or -1 when it does not. */
    int getExpires();

    void setExpires(int seconds) throws ProfileException;
}
