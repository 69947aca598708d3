package com.bea.wcp.profile;

import java.io.Serializable;

import javax.servlet.sip.SipApplicationSession;

import org.w3c.dom.Document;

/**
 * The Sh profile provider as the profile service sees it: reads and writes the document a
 * selector names, and subscribes application sessions to its changes.
 */
public interface ShApp {

    Document getDocument(String selector) throws ProfileException;

    void putDocument(String selector, Document document) throws ProfileException;

    ProfileSubscription subscribe(SipApplicationSession appSession, String selector, Serializable info)
        throws ProfileException;
}
