package com.bea.wcp.profile;

import java.util.EventListener;

import org.w3c.dom.Document;

/**
 * Hears of the profile subscriptions of an application: a document changed, a subscription was
 * activated, modified, rejected, failed or expired.
 */
public interface ProfileListener extends EventListener {

    void update(ProfileSubscription ps, Document document);

    void activation(ProfileSubscription ps);

    void modification(ProfileSubscription ps);

    void rejection(ProfileSubscription ps, ProfileException e);

    void failure(ProfileSubscription ps, ProfileException e);

    void expiry(ProfileSubscription ps);
}
