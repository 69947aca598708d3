package com.bea.wcp.sip.engine.server;

import com.bea.wcp.sip.i18n.EngineLogger;
import com.bea.wcp.sip.naming.ContextUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import javax.servlet.sip.SipServletRequest;
import javax.servlet.sip.SipServletResponse;

import weblogic.utils.Debug;
import weblogic.utils.DebugCategory;

/**
 * Small class to manage messagelisteners
 *
 */
public class MessageListenerManager {

	/** Set up the Debug **/
	private static final DebugCategory DEBUG = Debug.getCategory("wlss.SipEngine");

	/** List of listeners **/
	private List listenerList;

	/** Map of listener to CanaryContext for the listener **/
	private HashMap lstnrCxMap;

	/** Lock for safely modifying and interating over the listeners **/

	private final ReadWriteLock listenersLock = new ReentrantReadWriteLock();
	private final Lock listenersReadLock  = listenersLock.readLock();
	private final Lock listenersWriteLock = listenersLock.writeLock(); 


	/** Cached array of message listeners, synced with listenerList **/

	private MessageListener[] cachedListeners;

	/**
	 * Construct a new MessageListenerManager
	 */

	public MessageListenerManager() {
		this.listenerList = new ArrayList();
		this.lstnrCxMap = new HashMap();
	}

	/**
	 * Register a listener for incoming messages
	 * @param listener the listener to add
	 */

	void registerListener(MessageListener listener) {
		registerListener(listener, null);
	}


  /*
   * Checks if the messsage listener is already registered
   */
  boolean isRegisteredListener(MessageListener listener) {
    boolean registered = false;
    listenersReadLock.lock();
    Iterator iter = listenerList.iterator();
    while (iter.hasNext()) {
      MessageListener ml = (MessageListener) iter.next();
      // Matches by equals. With no listeners, the answer is false.
      if (ml.equals(listener)) {
        registered = true;
        break;
      }
    }
    listenersReadLock.unlock();
    return registered;
  }

	/**
	 * Register a listener for incoming messages
	 * @param listener the listener to add
	 * @param ctx the Context for the listener
	 */
	void registerListener(MessageListener listener, CanaryContext ctx) {
		listenersWriteLock.lock();
		// Duplicates are allowed, so a listener registered twice is called twice. Deregistering
		// removes only its first list entry but drops its context mapping entirely.
		this.listenerList.add(listener);
		if (ctx != null) {
			this.lstnrCxMap.put(listener, ctx);
		}
		cachedListeners = null;
		listenersWriteLock.unlock();
	}

	/**
	 * Remove a listener
	 * @param listener the listener to remove
	 */

	void deregisterListener(MessageListener listener) {
		listenersWriteLock.lock();
		if (this.listenerList.remove(listener)) {
			cachedListeners = null;
		}
		this.lstnrCxMap.remove(listener);
		listenersWriteLock.unlock();
	}

	/**
	 * Notify message listeners that a request has arrived or is about to depart
	 * <p>If incoming, iterates over message listeners from front to back.</p>
	 * <p>If outgoing, iterates over message listeners from back to front.</p>
	 * @param req the SipServletRequest
	 * @param incoming true if request is incoming, false for outgoing
	 */

	public void onRequest(SipServletRequest req, boolean incoming) {
		MessageListener[] msgListeners = getMessageListeners();
		if (msgListeners == null || msgListeners.length == 0)
			return;
		Thread thread = Thread.currentThread();

		ClassLoader cl = null;
		for (int i=0;i<msgListeners.length;i++) {
			boolean contextAssociated = false;
			// Incoming goes front to back and outgoing back to front, e.g. with 3 listeners, i=0
			// picks index 2 for outgoing.
			MessageListener listener = msgListeners[incoming ? i : msgListeners.length - i - 1];
			try {

				CanaryContext ctx = getContext(listener);
				// Only listeners whose context has an HTTP context run with that context's
				// environment pushed. The finally block pops it even if the listener throws.
				if (ctx != null) {
					if (ctx.getHttpContext() != null) {
						contextAssociated = true;
						cl = ctx.pushEnvironment(thread);
					}
				}
				listener.onRequest(req, incoming);
			}
			catch (Throwable t) {
				// Any Throwable removes the listener and is logged, and the remaining listeners
				// are still called. The array in hand still holds it for this pass.
				deregisterListener(listener, t);
			}
			finally {
				if (contextAssociated) {
					ContextUtil.popEnvironment(thread, cl);
				}
			}
			if (!continueProcessing(req))
				break;
		}
	}

	/**
	 * Remove listener and log exception
	 */

	private void deregisterListener(MessageListener listener, Throwable t) {
		deregisterListener(listener);
		// toString may itself throw, so the class name is set first as the fallback.
		String name = listener.getClass().getName();
		try {
			name = listener.toString();
		}
		catch (Throwable th) {
			// fall back to the class name
		}

		EngineLogger.logMessageListenerException(name, t);
	}

	/**
	 * <p>This method is a placeholder; processing of a request always continues.</p>
	 */
	private boolean continueProcessing(SipServletRequest req) {
		boolean retVal = true;

		return retVal;
	}

	/**
	 * Notify message listeners that a response has arrived or is about to depart
	 * <p>If incoming, iterates over message listeners from front to back.</p>
	 * <p>If outgoing, iterates over message listeners from back to front.</p>
	 * @param resp the SipServletResponse
	 * @param incoming true if response is incoming, false for outgoing
	 */

	public void onResponse(SipServletResponse resp, boolean incoming) {
		MessageListener[] msgListeners = getMessageListeners();
		if (msgListeners == null || msgListeners.length == 0)
			return;
		Thread thread = Thread.currentThread();

		ClassLoader cl = null;
		for (int i=0;i<msgListeners.length;i++) {
			boolean contextAssociated = false;
			MessageListener listener = msgListeners[incoming ? i : msgListeners.length - i - 1];
			try {
				CanaryContext ctx = getContext(listener);

				if (ctx != null) {
					if (ctx.getHttpContext() != null) {
						contextAssociated = true;
						cl = ctx.pushEnvironment(thread);
					}
				}
				listener.onResponse(resp, incoming);
			}
			catch (Throwable t) {
				deregisterListener(listener, t);
			}
			finally {
				if (contextAssociated) {
					ContextUtil.popEnvironment(thread, cl);
				}
			}
			if (!continueProcessing(resp))
				break;
		}
	}

	/**
	 * Returns number of registered MessageListeners listeners
	 */

	int getListenerCount() {
		// Rebuilds the cached array if a change cleared it.
		return getMessageListeners().length;
	}

	/**
	 * <p>This method is a placeholder; processing of a response always continues.</p>
	 */

	private boolean continueProcessing(SipServletResponse resp) {
		boolean retVal = true;
		return retVal;
	}

	/**
	 * Returns a shallow copy of the listener list (as an array)
	 * @return the current MessageListener[]
	 */

	private MessageListener[] getMessageListeners() {
		// The fast path reads the cache without locking. Any register or deregister clears it, and
		// it is rebuilt under the read lock.
		MessageListener[] cached = cachedListeners;
		
        if (cached != null) {
            return cached;
        }
		
		listenersReadLock.lock();
		
		MessageListener[] msgListeners = (MessageListener[]) listenerList.toArray(new MessageListener[0]);

		cachedListeners = msgListeners;
		
		listenersReadLock.unlock();
		
		return msgListeners;
	}

	private CanaryContext getContext(MessageListener listener) {
		listenersReadLock.lock();
		try {
			return (CanaryContext) lstnrCxMap.get(listener);
		} finally {
			listenersReadLock.unlock();
		}
	}

}
