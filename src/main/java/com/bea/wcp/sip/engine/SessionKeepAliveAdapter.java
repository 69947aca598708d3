/*
 * Wraps a session keep-alive implementation in a facade that can rebind itself when its transient
 * impl field is null, as after deserialization. It keeps the call id and the session adapter,
 * re-fetches the impl from that session's refresh object on first access, and reattaches itself as
 * the impl's facade. Every getter and setter takes the call-state lock for callId, runs against
 * getImpl, and leaves in finally. wrapImpl hands out one facade per impl by storing it on the impl
 * under the impl's monitor.
 */
package com.bea.wcp.sip.engine;

import com.bea.wcp.sip.engine.server.CallStateManager;
import com.bea.wcp.sip.engine.server.SessionKeepAliveImpl;
import com.bea.wcp.sip.engine.server.SipService;

import javax.servlet.sip.SessionKeepAlive;

public final class SessionKeepAliveAdapter
	implements SessionKeepAlive {

	private static final long serialVersionUID = 1L;

	private final String callId;

	private SipSessionAdapter sessAdapter;

	private transient SessionKeepAliveImpl impl;

	/**
	 * The constructor is private, so wrapImpl, which records the facade on the impl, is the only
	 * way to build one.
	 */
	private SessionKeepAliveAdapter(SessionKeepAliveImpl impl) {
		this.sessAdapter = (SipSessionAdapter) SipSessionAdapter.wrapImpl(impl
				.getSipSession());
		this.callId = impl.getSipSession().getInternalCallId();
		this.impl = impl;
	}

	public boolean isRefresher() {
		CallStateManager.LockResult lr = SipService.getService().getSipServer()
				.getCallStateManager().enter(callId);
		try {
			return getImpl().isRefresher();
		} finally {
			lr.leave();
		}
	}

	/**
	 * Each caller here holds the call-state lock around this method. A null impl is reloaded
	 * through the session adapter. The facade is set only when the impl has none, so a reloaded
	 * impl maps back to this adapter.
	 */
	SessionKeepAliveImpl getImpl() {
		// Get the impl (this may be the first access)
		if (impl == null) {
			impl = sessAdapter.getImpl().getSessionRefresh();
		}
		if (impl.getFacade() == null)
			impl.setFacade(this);
		return impl;
	}

	public int getExpirationInterval() {
		CallStateManager.LockResult lr = SipService.getService().getSipServer()
				.getCallStateManager().enter(callId);
		try {
			return getImpl().getExpirationInterval();
		} finally {
			lr.leave();
		}
	}

	public SessionKeepAlive.Callback getExpiryCallback() {
		CallStateManager.LockResult lr = SipService.getService().getSipServer()
				.getCallStateManager().enter(callId);
		try {
			return getImpl().getExpiryCallback();
		} finally {
			lr.leave();
		}
	}

	public long getLastExpirationTime() {
		CallStateManager.LockResult lr = SipService.getService().getSipServer()
				.getCallStateManager().enter(callId);
		try {
			return getImpl().getLastExpirationTime();
		} finally {
			lr.leave();
		}
	}

	public SessionKeepAlive.Callback getRefreshCallback() {
		CallStateManager.LockResult lr = SipService.getService().getSipServer()
				.getCallStateManager().enter(callId);
		try {
			return getImpl().getRefreshCallback();
		} finally {
			lr.leave();
		}
	}

	public long getRemainingTime() {
		CallStateManager.LockResult lr = SipService.getService().getSipServer()
				.getCallStateManager().enter(callId);
		try {
			return getImpl().getRemainingTime();
		} finally {
			lr.leave();
		}
	}

	public void setExpiryCallback(SessionKeepAlive.Callback callback) {
		CallStateManager.LockResult lr = SipService.getService().getSipServer()
				.getCallStateManager().enter(callId);
		try {
			getImpl().setExpiryCallback(callback);
		} finally {
			lr.leave();
		}
	}

	public void setRefreshCallback(SessionKeepAlive.Callback callback) {
		CallStateManager.LockResult lr = SipService.getService().getSipServer()
			.getCallStateManager().enter(callId);
		try {
			getImpl().setRefreshCallback(callback);
		} finally {
			lr.leave();
		}
	}

	public static SessionKeepAlive wrapImpl(SessionKeepAlive keepAlive) {
		if (keepAlive == null)
			return null;
		// Anything that is not the implementation type, including an existing adapter, is returned
		// unchanged.
		if (!(keepAlive instanceof SessionKeepAliveImpl))
			return keepAlive;

		// Synchronizing on the impl stops two threads from both finding no facade and installing
		// different ones.
		synchronized (keepAlive) {
			SessionKeepAliveImpl refreshImpl = (SessionKeepAliveImpl) keepAlive;			
			SessionKeepAliveAdapter facade = refreshImpl.getFacade();
			if(facade == null) {
			   facade = new SessionKeepAliveAdapter(refreshImpl);
			   refreshImpl.setFacade(facade);
			}			
			return facade;
		}
	}
}
