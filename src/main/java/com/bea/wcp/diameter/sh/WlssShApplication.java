/*
 * Adapts the Sh application to the SIP server's profile API. Documents are read and written by
 * selector, and subscriptions are tracked both in a per-node map and in a call state keyed by the
 * selector string. subscribe and unsubscribe first update the persisted list under the call state
 * lock, sending an SNR subscribe for the first subscriber and an unsubscribe when the list
 * empties, and then update the node-local map. A successful putDocument notifies local
 * subscribers, rcvPush notifies persisted ones, and each notification runs as its own task on the
 * provider. init must run first because it sets the call state manager and context used everywhere
 * else.
 */
package com.bea.wcp.diameter.sh;

import com.bea.wcp.diameter.DiameterException;
import com.bea.wcp.diameter.MessageException;
import com.bea.wcp.diameter.ResultCode;
import com.bea.wcp.diameter.provider.Provider;
import com.bea.wcp.profile.ConcurrentProfileModificationException;
import com.bea.wcp.profile.ProfileException;
import com.bea.wcp.profile.ProfileSubscription;
import com.bea.wcp.profile.ShApp;
import com.bea.wcp.sip.engine.server.CallState;
import com.bea.wcp.sip.engine.server.CallStateManager;
import com.bea.wcp.sip.engine.server.CanaryContext;
import com.bea.wcp.sip.engine.server.CanaryContextImpl;
import com.bea.wcp.sip.engine.server.CanaryServer;
import com.bea.wcp.sip.engine.server.SipApplicationSessionImpl;
import com.bea.wcp.sip.engine.server.SipService;
import com.bea.wcp.sip.engine.server.setup.ServerConfig;

import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.servlet.sip.SipApplicationSession;

import org.w3c.dom.Document;

import weblogic.utils.Debug;
import weblogic.utils.DebugCategory;

/**
 * The Diameter's SH Application with WLSS specific code 
 */

public class WlssShApplication extends ShApplication implements ShApp {
   private CallStateManager csm; 
   private CanaryContext context;
   
   /**
    * Node-local index from key to the subscriptions made on this node. It is guarded by
    * synchronizing on the map itself, and lists are removed when they empty, so a present key
    * always has at least one entry.
    */
   private final Map<AccessKey, List<Subscription>> localSubscriptions = new HashMap<AccessKey, List<Subscription>>();

   private static final DebugCategory DEBUG = Debug.getCategory("wlss.Diameter");
   
   private static boolean isDebug() {
       return DEBUG.isEnabled();
   }

   /**
    * ATTR_NAME holds the persisted subscription list; ATTR_NAME2 only marks which application
    * session in a call state carries that list.
    */
   private static final String ATTR_NAME = "HssSubscriptions";
   private static final String ATTR_NAME2 = "HssSubscriptions2";

   /**
    * Fails with DiameterException when no SIP server is available, leaving csm and context unset.
    */
   public void init() throws DiameterException {
       super.init();    
       // This is a static flag, so it turns on verbose method debugging for every user of that
       // Debug class, not only this application.
       com.bea.wcp.sip.util.Debug.verboseMethods = true;
       CanaryServer server = getCanaryServer();
       if (server == null) {
           throw new DiameterException("WlssShApplication requires SipServerResource");
       }
       csm = server.getCallStateManager();
       context = new CanaryContextImpl(server); 
   }

   private CanaryServer getCanaryServer() {
       SipService service = SipService.getService();
       return (service != null) ? service.getSipServer() : null;
   }

   ////////////////////////////////////////////////////////////////////////////////////

   public Document getDocument(String selector) throws ProfileException {
       // IO and Diameter failures from the lookup both surface as ProfileException, carrying the
       // original message and cause.
       try {
           return getDocument(new AccessKey(selector));
       }
       catch (IOException e) {
           throw new ProfileException(e.getMessage(), e);                
       } catch (DiameterException e) {
           throw new ProfileException(e.getMessage(), e);                
       }
   }

   public void putDocument(String selector, Document doc) throws ProfileException {
       // Unlike getDocument, the key is built outside the try, so anything its constructor throws
       // passes through unwrapped.
       AccessKey key = new AccessKey(selector);

       try {         
           putDocument(key, doc);
       }
       catch (MessageException e) {
           // The two result codes that signal a competing update become
           // ConcurrentProfileModificationException, so callers can tell them apart from other
           // failures. Any other result code becomes a plain ProfileException.
           ResultCode rc = e.getResultCode();
           if (rc.equals(Sh.ERROR_TRANSPARENT_DATA_OUT_OF_SYNC))
               throw new ConcurrentProfileModificationException("Transparent data out of sync");
           else if (rc.equals(Sh.PRIOR_UPDATE_IN_PROGRESS))
               throw new ConcurrentProfileModificationException("Prior update in progress");
           else
                throw new ProfileException(e.getMessage(), e);                
       }
       catch (IOException e) {
            throw new ProfileException(e.getMessage(), e);                
       }
       catch (DiameterException e) {
            throw new ProfileException(e.getMessage(), e);                
       }

       // invoke listeners on node

       List<Subscription> subs = getLocalSubscriptions(key);
       // Reached only when the write succeeded. The snapshot copy is iterated, so subscriptions
       // added or removed meanwhile do not affect this round, and only subscriptions made on this
       // node are notified.
       if (subs != null)
           notifySubscribers(subs, doc);
   }

   ////////////////////////////////////////////////////////////////////////////////////

   ////////////////////////////////////////////////////////////////////////////////////

   public ProfileSubscription subscribe(SipApplicationSession appSession, String selector, Serializable info) throws ProfileException {
        // The Subscription constructor rejects unsubscribable data references before any SNR is
        // sent. The persisted list is updated first; if that throws, the local map is left
        // unchanged.
        AccessKey key = new AccessKey(selector);
        Subscription sub = new Subscription(this, appSession, key, info);
        updateSubscriptions(sub, true); // subscribe
        addLocalSubscription(sub);
        return sub;
   }

   /**
    * Called from Subscription.cancel. The local entry is removed only after the persisted list and
    * any SNR unsubscribe have succeeded.
    */
   public void unsubscribe(Subscription sub) throws ProfileException {
        updateSubscriptions(sub, false);
        removeLocalSubscription(sub);
   }

   ////////////////////////////////////////////////////////////////////////////////////

   private void addLocalSubscription(Subscription sub) {
       AccessKey key = sub.getAccessKey();
       synchronized (localSubscriptions) {
           List<Subscription> subs = localSubscriptions.get(key);
           if (subs == null) {
               subs = new ArrayList<Subscription>();
               localSubscriptions.put(key, subs);
           }
           // A subscription equal to one already listed (same call id, session id and key) is not
           // added twice.
           if (!subs.contains(sub))
               subs.add(sub);
       }
   }

   private void removeLocalSubscription(Subscription sub) {
       AccessKey key = sub.getAccessKey();
       synchronized (localSubscriptions) {
           List<Subscription> subs = localSubscriptions.get(key);
           if (subs == null)
               return;
           subs.remove(sub);
           if (subs.isEmpty())
               localSubscriptions.remove(key);
       }
   }

   private List<Subscription> getLocalSubscriptions(AccessKey key) {
       synchronized (localSubscriptions) {
           List<Subscription> subs = localSubscriptions.get(key);
           // Returns a clone so callers can iterate without holding the map lock; null means there
           // are no local subscribers.
           return subs != null ? (List<Subscription>)((ArrayList<Subscription>)subs).clone() : null;
       }
   }

   private void notifySubscribers(List<Subscription> subs, final Document doc) {
       Provider provider = getNode().getProvider();
       // Each subscriber gets its own task, so one slow listener does not hold up the loop, and
       // the same document object is shared by all tasks.
       for (final Subscription sub : subs) {
           provider.execute(new Runnable() {
               public void run() {
                   sub.notifyListener(WlssShApplication.this, sub.getAccessKey(), doc);
               }
           });                
       }

   }

   ////////////////////////////////////////////////////////////////////////////////////

   protected void rcvPush(AccessKey key, Document doc) {
       // Unlike putDocument, this reads the persisted list from the call state rather than the
       // node-local map. A lookup failure is printed and the push is dropped.
       List<Subscription> subscriptions = null;
       try {
           subscriptions = getSubscriptions(key);
       }
       catch (ProfileException e) {
           e.printStackTrace();
           return;
       } 
       if (subscriptions != null) {
           notifySubscribers(subscriptions, doc);
       }
   }

   public CallStateManager getCallStateManager() {
       return csm;
   }

   ////////////////////////////////////////////////////////////////////////////////////

   // Subscriptions are persisted in CallState objects.

   private List<Subscription> getSubscriptions(AccessKey key) throws ProfileException {
       // the call-id is the access key to the csm lock
       String callId = key.toString();        
       // Using the selector as the call id means every subscription to one document shares one
       // call state and one lock.
       CallStateManager.LockResult lr = enter(callId);

       // get subscriptions (if any)
       List<Subscription> subscriptions = null;

       try {
           // With create false, a selector that has no subscription session yields null instead of
           // creating one. The list is cloned under the lock so it can be read after leave.
           SipApplicationSessionImpl as = getSubscriptionsAppSession(lr.cs, false);
           List<Subscription> stored = (as != null) ? (List<Subscription>)as.getAttribute(ATTR_NAME) : null;
           if (stored != null)
                subscriptions = (List<Subscription>)((ArrayList<Subscription>)stored).clone();
       }
       finally {
           leave(lr);
       }
       return subscriptions;
   }

   /**
    * Under the selector's lock, the first subscriber triggers an SNR subscribe. The matching
    * unsubscribe is sent only when the list empties, while the lock is still held.
    */
   private void updateSubscriptions(Subscription sub, boolean subscribe) 
      throws ProfileException {

       if (isDebug())
           com.bea.wcp.sip.util.Debug.say("sub = " + sub + ", subscribe = " + subscribe);

        // the call-id is the access key to the csm lock
        String callId = sub.getDocumentSelector();
        CallStateManager.LockResult lr = enter(callId);

        // get subscriptions (if any)
        List<Subscription> subscriptions = null;

        try {
            // Only a subscribe creates the subscription session; an unsubscribe with none present
            // returns at once without sending anything, and the finally block still releases the
            // lock.
            SipApplicationSessionImpl subsAppSession = getSubscriptionsAppSession(lr.cs, subscribe);
            if (subsAppSession == null) {
                return;
            }
            subscriptions = (List<Subscription>)subsAppSession.getAttribute(ATTR_NAME);

            // check if this is the first subscription to this document
            if (subscriptions == null) {
                // if not subscribing, we are done.
                if (!subscribe) {                  
                    return;
                }

                // subscribe
                try {
                    if (isDebug())
                        com.bea.wcp.sip.util.Debug.say("subscribing to " + sub.getAccessKey());
                    // The SNR goes out before the list is stored, so if it fails the attribute
                    // stays unset and the next subscriber tries the SNR again.
                    subscribe(sub.getAccessKey());
                }
                catch (Exception e) {
                    throw new ProfileException("Subscribe-Notifications-Request (subscribe) failed", e);
                }

                // create list of subscriptions and add to app session
                subscriptions = new ArrayList<Subscription>(2);
                // The same list object that is stored here is then changed in place by the add or
                // remove below.
                subsAppSession.setAttribute(ATTR_NAME, subscriptions);
            }
               
            if (isDebug())
                com.bea.wcp.sip.util.Debug.say("subscriptions in = " + subscriptions.size());

            // add or remove the subscription
            if (!subscribe) {
                // remove matches by equals, so any Subscription with the same call id, session id
                // and key is removed.
                subscriptions.remove(sub);
            }           
            else if (!subscriptions.contains(sub)) {
                subscriptions.add(sub);
            }
               // if there are no remaining subscriptions for this doc,
            // delete it from the app session

            if (subscriptions.isEmpty()) {
                // Dropping the marked session drops the stored list with it. The next subscribe
                // then finds no list and sends a fresh SNR.
                removeSubscriptionsAppSession(lr.cs);

                // if no subscriptions remain, unsubscribe from document
                // Sent while the call state is locked, so a later subscribe cannot precede it.
                try {
                    unsubscribe(sub.getAccessKey());
                }
                catch (Exception e) {
                    throw new ProfileException("Subscribe-Notifications-Request (unsubscribe) failed", e);
                }
            }
        }
        finally {
            leave(lr);
        }

        if (isDebug())
            com.bea.wcp.sip.util.Debug.say("subscriptions out = " + subscriptions.size());

    }

    ////////////////////////////////////////////////////////////////////////////////////

    private CallStateManager.LockResult enter(String callId) throws ProfileException {
        CallStateManager.LockResult lr;
        try {
            // Any failure to lock is rethrown as a ProfileException that names the key.
            lr = csm.enter(callId);
        }
        catch (Exception e) {
            throw new ProfileException("Unable to lock subscription state (key = " + callId + ")", e);
        }
        return lr;
    }

    private void leave(CallStateManager.LockResult lr) throws ProfileException {
        try {
            // Catches Throwable, which is wider than enter catches, so even errors from unlocking
            // surface as ProfileException.
            lr.leave();
        }
        catch (Throwable e) {
            throw new ProfileException("Unable to unlock subscription state (key = " + lr.cs.getCallId() + ")", e);
        }
    }

    ////////////////////////////////////////////////////////////////////////////////////

    @SuppressWarnings("unchecked")
    private SipApplicationSessionImpl getSubscriptionsAppSession(CallState cs, boolean create) {
        // Returns the first application session that carries the ATTR_NAME2 marker. The outer
        // hasNext check only decides whether the debug message about unmarked sessions is printed.
        Iterator<SipApplicationSessionImpl> it = cs.getAppSessionsIterator();
        if (it.hasNext()) {
            while (it.hasNext()) {
                SipApplicationSessionImpl appSession = it.next();
                // neither an expiring session nor any other session knows about this attribute
                if (appSession.getAttribute(ATTR_NAME2) != null) {
                    return appSession;
                }
            }
            if (isDebug())
                com.bea.wcp.sip.util.Debug.say("Have sessions, but none contain attribute " + ATTR_NAME2);
        }
        return create ? createSubscriptionsAppSession(cs) : null;
    }

    private SipApplicationSessionImpl createSubscriptionsAppSession(CallState cs) {
        // first, add an expiring session
        SipApplicationSessionImpl expiringSession = new SipApplicationSessionImpl(context, cs);
        int maxTime = ServerConfig.getSipServerBean().getMaxApplicationSessionLifetime();         
        expiringSession.setExpires((maxTime > 0) ? maxTime : Integer.MAX_VALUE);

        // then add the session to be used as a subscription app session
        SipApplicationSessionImpl subscriptionSession = new SipApplicationSessionImpl(context, cs);
        // Only this marker identifies the session later; the unmarked expiring session is skipped
        // by getSubscriptionsAppSession.
        subscriptionSession.setAttribute(ATTR_NAME2, true);

        return subscriptionSession;
    }

    @SuppressWarnings("unchecked")
    private void removeSubscriptionsAppSession(CallState cs) {
        // Removes every marked session through the iterator; the unmarked expiring session stays
        // in the call state.
        Iterator<SipApplicationSessionImpl> it = cs.getAppSessionsIterator();
        if (it.hasNext()) {
            while (it.hasNext()) {
                SipApplicationSessionImpl appSession = it.next();
                if (appSession.getAttribute(ATTR_NAME2) != null) {
                    it.remove();
                }
            }
        }
    }

}
