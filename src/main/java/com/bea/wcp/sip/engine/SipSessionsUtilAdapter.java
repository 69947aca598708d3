/*
 * Adapts the context's SipSessionsUtilImpl for the application. Sessions passed in are unwrapped
 * to the engine's, and sessions found come out through the adapters' wrapImpl methods. Id
 * listings, lock queries and actions pass through unchanged.
 */
package com.bea.wcp.sip.engine;

import com.bea.wcp.sip.WlssAction;
import com.bea.wcp.sip.WlssAsynchronousAction;
import com.bea.wcp.sip.engine.server.LockTimeoutException;

import java.util.Iterator;
import java.util.concurrent.TimeUnit;

import javax.servlet.sip.SipApplicationSession;
import javax.servlet.sip.SipSession;

/**
 * The context's sessions utility as the application sees it: sessions it is given are unwrapped,
 * those it finds come out as their facades.
 */
public class SipSessionsUtilAdapter implements ExtendedSipSessionsUtil {

	/**
	 * The engine utility, bound to one context, that does every lookup and locking.
	 */
	private final SipSessionsUtilImpl impl;

	public SipSessionsUtilAdapter(SipSessionsUtilImpl impl) {
		this.impl = impl;
	}

	public SipApplicationSession getApplicationSessionById(String applicationSessionId) {
		return SipApplicationSessionAdapter.wrapImpl(impl.getApplicationSessionById(applicationSessionId));
	}

	public SipApplicationSession getApplicationSessionByKey(String applicationSessionKey, boolean create) {
		return SipApplicationSessionAdapter.wrapImpl(impl.getApplicationSessionByKey(applicationSessionKey, create));
	}

	public SipSession getCorrespondingSipSession(SipSession session, String headerName) {
		// A facade's getImpl may look its session up again under the call state lock when it was
		// deserialized; other sessions, null included, pass as they are.
		SipSession s = session instanceof SipSessionAdapter ? ((SipSessionAdapter) session).getImpl() : session;
		// The result goes out as the facade kept on that session, and null stays null.
		return SipSessionAdapter.wrapImpl(impl.getCorrespondingSipSession(s, headerName));
	}

	public SipApplicationSession getCurrentApplicationSession() {
		return SipApplicationSessionAdapter.wrapImpl(impl.getCurrentApplicationSession());
	}

	public SipApplicationSession getApplicationSession(String appSessionId, long timeout, TimeUnit timeunit)
			throws LockTimeoutException {
		// The impl leaves the call state locked after returning; this adapter only wraps the
		// session it found.
		return SipApplicationSessionAdapter.wrapImpl(impl.getApplicationSession(appSessionId, timeout, timeunit));
	}

	public Object doAction(String appSessionId, WlssAction action) throws Exception {
		// The action's result is returned as is, without wrapping.
		return impl.doAction(appSessionId, action);
	}

	public void doAsynchronousAction(String appSessionId, WlssAsynchronousAction action) {
		impl.doAsynchronousAction(appSessionId, action);
	}

	public boolean hasLock(String id) {
		return impl.hasLock(id);
	}

	public Iterator<String> getSipApplicationSessionsIds(String appName) {
		return impl.getSipApplicationSessionsIds(appName);
	}
}
