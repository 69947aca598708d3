/*
 * Records one SIP application session's subscription to an Sh profile document and delivers
 * updates of that document to the application's profile listener. Only the call id, the session id
 * prefix, the caller's info and the cancel flag are serialized. The access key, the application
 * and the session are transient and are restored when notifyListener is called with the
 * application and key. Delivery locks the call state by call id, looks the application session up
 * again by its id prefix, and calls the listener under the application's environment. cancel asks
 * the application to unsubscribe at most once.
 */
package com.bea.wcp.diameter.sh;

import com.bea.wcp.profile.ProfileException;
import com.bea.wcp.profile.ProfileListener;
import com.bea.wcp.profile.ProfileSubscription;
import com.bea.wcp.profile.SubscriptionModificationFailedException;
import com.bea.wcp.sip.engine.SipApplicationSessionAdapter;
import com.bea.wcp.sip.engine.server.CallStateManager;
import com.bea.wcp.sip.engine.server.CanaryContext;
import com.bea.wcp.sip.engine.server.SipApplicationSessionImpl;
import com.bea.wcp.sip.naming.ContextUtil;

import java.io.Serializable;

import javax.servlet.sip.SipApplicationSession;

import org.w3c.dom.Document;

class Subscription implements ProfileSubscription, Serializable {

    //NOTE only persisted members should be non-transient

    private final String callId;
    private final String sessionId;
    private final Serializable info;

    private boolean canceled;

    private transient AccessKey key;
    private transient WlssShApplication sh;
    private transient SipApplicationSession session;

    /**
     * Rejects keys whose data reference cannot be subscribed to before any field is set. The call
     * id and session id are taken from the session now, because those strings, not the session,
     * are what get serialized.
     */
    public Subscription(WlssShApplication sh, SipApplicationSession session, AccessKey key, Serializable info) {
        if (!key.getDataReference().canSubscribe())
            throw new IllegalArgumentException("Subscriptions to data referencee type '" + key.getDataReference() + "' not supported.");

        this.sh = sh;
        this.callId = getCallId(session);
        this.sessionId = getSessionId(session);
        this.session = session;
        this.key = key;
        this.info = info;
    }

    /**
     * Only the two shown session types are accepted, here and in getSessionId; any other type
     * raises AssertionError.
     */
    private String getCallId(SipApplicationSession session) {
        if (session instanceof SipApplicationSessionImpl) {
            return ((SipApplicationSessionImpl)session).getCallState().getCallId();
        } else if (session instanceof SipApplicationSessionAdapter) {
            return ((SipApplicationSessionAdapter)session).getCallId();
        } else {
            // can't happen
            throw new AssertionError();
        }
    }

    private String getSessionId(SipApplicationSession session) {
        if (session instanceof SipApplicationSessionImpl) {
            return ((SipApplicationSessionImpl)session).getIdPrefix();
        } else if (session instanceof SipApplicationSessionAdapter) {
            return ((SipApplicationSessionAdapter)session).getIdPrefix();
        } else {
            // can't happen
            throw new AssertionError();
        }
    }

    ////////////////////////////////////////////////////////////////////////////////////
    // TODO not yet implemented

    public ProfileSubscription.ProfileSubscriptionState getSubscriptionState() {
        return ProfileSubscription.ProfileSubscriptionState.ACTIVE;
    }

    ////////////////////////////////////////////////////////////////////////////////////

    public SipApplicationSession getApplicationSession() {
        return session;
    }

    public String getDocumentSelector() {
        return key.toString();
    }

    public AccessKey getAccessKey() {
        return key;
    }

    public Serializable getInfo() {
        return info;
    }

    /**
     * Synchronized so that concurrent calls send at most one unsubscribe. A ProfileException is
     * only logged and the flag is set anyway, so a later cancel does not try again.
     */
    public synchronized void cancel() {
        if (canceled)
            return;
        try {
            sh.unsubscribe(this);
        }
        catch (ProfileException e) {
            sh.log("Error in unsubscribe", e);
        }
        canceled = true;
    }

    /**
     * -1 is a fixed value; the expiry cannot be changed, because setExpires always throws.
     */
    public int getExpires() {
        return -1;
    }

    public void setExpires(int seconds) throws ProfileException {
        throw new SubscriptionModificationFailedException("setExpires");
    }

    /**
     * Restores the transient application and key first, since they are null after deserialization
     * and hashCode, getAccessKey and cancel read them.
     */
    public void notifyListener(WlssShApplication sh, AccessKey key, Document doc) {
        this.sh = sh;
        this.key = key;
        CallStateManager csm = sh.getCallStateManager();
        CallStateManager.LockResult lr;
        try {
            // If the call state cannot be locked, the update is dropped after logging; nothing was
            // entered, so there is nothing to leave.
            lr = csm.enter(callId);
        }
        catch (Exception e) {
            sh.log("Unable to lock call state for call id: " + callId, e);
            return;
        }
        try {
            SipApplicationSessionImpl sas = lr.cs.getApplicationSession(sessionId);
            if (sas == null) {
                sh.log("Application session not found: " + sessionId);
                return;
            }
            // Refreshes the session field with a wrapper around the current implementation, so
            // getApplicationSession gives the listener a live session.
            session = SipApplicationSessionAdapter.wrapImpl(sas);
            CanaryContext context = sas.getContext();
            // A missing context ends delivery without logging, unlike the missing-listener case
            // below.
            if (context == null) {
                return;
            }
            ProfileListener listener = context.getProfileListener();
            if (listener == null) {
                sh.log("No profile listener found for application '" + context.getDeployedName() + "'");
                return;
            }
            Thread thread = Thread.currentThread();
            // pushEnvironment returns the thread's previous class loader; popEnvironment in the
            // finally block restores it even when the listener throws.
            ClassLoader cl = context.pushEnvironment(thread);
            try {
                listener.update(this, doc);
            }
            catch(Throwable e) {
                sh.log("Caught Throwable in ProfileListener '" + listener + '"', e);
            }
            finally {
                ContextUtil.popEnvironment(thread, cl);
            }
        }
        finally {
            try {
                lr.leave();
            }
            catch (Exception e) {
                sh.log("Unable to unlock call state for call id: " + callId, e);
            }
        }
    }

    /**
     * Equality and the hash use the call id, session id and key together, so two subscriptions
     * from the same session to the same document are equal; key must be non-null here.
     */
    public int hashCode() {
        return callId.hashCode() ^ sessionId.hashCode() ^ key.hashCode();
    }

    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null || !(obj instanceof Subscription)) {
            return false;
        }
        Subscription sub = (Subscription)obj;
        return callId.equals(sub.callId) && sessionId.equals(sub.sessionId) && key.equals(sub.key);
    }

    public String toString() {
        return "Subscription[key=" + (key != null ? key.toString() : "unknown") + ",callid=" + callId + ",sid=" + sessionId + "]";
    }
}
