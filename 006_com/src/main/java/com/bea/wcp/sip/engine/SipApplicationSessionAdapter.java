package com.bea.wcp.sip.engine;

import com.bea.wcp.sip.WlssAction;
import com.bea.wcp.sip.WlssAsynchronousAction;
import com.bea.wcp.sip.WlssSipApplicationSession;
import com.bea.wcp.sip.WlssSipSessionsUtil;
import com.bea.wcp.sip.engine.server.CallState;
import com.bea.wcp.sip.engine.server.CallStateManager;
import com.bea.wcp.sip.engine.server.SipApplicationSessionImpl;
import com.bea.wcp.sip.engine.server.SipService;

import java.io.Serializable;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import javax.servlet.sip.ServletTimer;
import javax.servlet.sip.SipApplicationSession;
import javax.servlet.sip.SipSession;
import javax.servlet.sip.URI;

/**
 * What an application sees of an application session: one facade per application session, kept
 * on it. Every call enters the lock of its call state and works on the application session
 * found there; sessions and timers come out as their facades. Only the ids are serialized;
 * after deserialization the application session is found again through its call state.
 */
public final class SipApplicationSessionAdapter implements WlssSipApplicationSession, Serializable {

	private static final long serialVersionUID = 1L;

	private transient SipApplicationSessionImpl impl;

	private final String id;

	/** the id of the call state the application session is kept in */
	private final String callId;

	/** the key of the application session in its call state */
	private final String idPrefix;

	private SipApplicationSessionAdapter(SipApplicationSessionImpl impl) {
		this.impl = impl;
		this.id = impl.getId();
		this.callId = impl.getCallState().getCallId();
		this.idPrefix = impl.getIdPrefix();
	}

	/**
	 * The facade of an application session, created on first use and kept on it. Null gives
	 * null, and one that is not the engine's (a facade, too) is returned as it is.
	 */
	public static SipApplicationSession wrapImpl(SipApplicationSession sas) {
		if (!(sas instanceof SipApplicationSessionImpl)) {
			return sas;
		}
		SipApplicationSessionImpl sasImpl = (SipApplicationSessionImpl) sas;
		synchronized (sasImpl) {
			SipApplicationSessionAdapter adapter = sasImpl.getFacade();
			if (adapter == null) {
				adapter = new SipApplicationSessionAdapter(sasImpl);
				sasImpl.setFacade(adapter);
			}
			return adapter;
		}
	}

	public String getCallId() {
		return callId;
	}

	public String getIdPrefix() {
		return idPrefix;
	}

	public String getId() {
		return id;
	}

	/**
	 * The application session, looked up under the call state lock when this facade was
	 * deserialized.
	 */
	public SipApplicationSessionImpl getImpl() {
		if (impl == null) {
			CallStateManager.LockResult lr = enter();
			try {
				getImpl(lr.cs);
			} finally {
				lr.leave();
			}
		}
		return impl;
	}

	/**
	 * The application session kept in the given call state, which the caller has locked; null
	 * when it is there no more.
	 */
	SipApplicationSessionImpl getImpl(CallState cs) {
		if (impl == null && cs != null) {
			impl = cs.getApplicationSession(idPrefix);
		}
		if (impl != null && impl.getFacade() == null) {
			impl.setFacade(this);
		}
		return impl;
	}

	private CallStateManager.LockResult enter() {
		return SipService.getService().getSipServer().getCallStateManager().enter(callId);
	}

	private SipApplicationSessionImpl impl(CallStateManager.LockResult lr) {
		SipApplicationSessionImpl sas = getImpl(lr.cs);
		if (sas == null) {
			throw new IllegalStateException("SipApplicationSession " + id + " no longer exists");
		}
		return sas;
	}

	private static List<Object> list(Iterator<?> it) {
		List<Object> list = new ArrayList<Object>();
		while (it.hasNext()) {
			list.add(it.next());
		}
		return list;
	}

	/**
	 * False also when the application session is gone from its call state.
	 */
	public boolean isValid() {
		CallStateManager.LockResult lr = enter();
		try {
			SipApplicationSessionImpl sas = getImpl(lr.cs);
			return sas != null && sas.isValid();
		} finally {
			lr.leave();
		}
	}

	public String getApplicationName() {
		CallStateManager.LockResult lr = enter();
		try {
			return impl(lr).getApplicationName();
		} finally {
			lr.leave();
		}
	}

	public Object getAttribute(String name) {
		CallStateManager.LockResult lr = enter();
		try {
			return impl(lr).getAttribute(name);
		} finally {
			lr.leave();
		}
	}

	public Iterator<String> getAttributeNames() {
		CallStateManager.LockResult lr = enter();
		try {
			return impl(lr).getAttributeNames();
		} finally {
			lr.leave();
		}
	}

	public void setAttribute(String name, Object attribute) {
		CallStateManager.LockResult lr = enter();
		try {
			impl(lr).setAttribute(name, attribute);
		} finally {
			lr.leave();
		}
	}

	public void removeAttribute(String name) {
		CallStateManager.LockResult lr = enter();
		try {
			impl(lr).removeAttribute(name);
		} finally {
			lr.leave();
		}
	}

	public long getCreationTime() {
		CallStateManager.LockResult lr = enter();
		try {
			return impl(lr).getCreationTime();
		} finally {
			lr.leave();
		}
	}

	public long getExpirationTime() {
		CallStateManager.LockResult lr = enter();
		try {
			return impl(lr).getExpirationTime();
		} finally {
			lr.leave();
		}
	}

	public long getLastAccessedTime() {
		CallStateManager.LockResult lr = enter();
		try {
			return impl(lr).getLastAccessedTime();
		} finally {
			lr.leave();
		}
	}

	public boolean getInvalidateWhenReady() {
		CallStateManager.LockResult lr = enter();
		try {
			return impl(lr).getInvalidateWhenReady();
		} finally {
			lr.leave();
		}
	}

	public void setInvalidateWhenReady(boolean invalidateWhenReady) {
		CallStateManager.LockResult lr = enter();
		try {
			impl(lr).setInvalidateWhenReady(invalidateWhenReady);
		} finally {
			lr.leave();
		}
	}

	public int setExpires(int deltaMinutes) {
		CallStateManager.LockResult lr = enter();
		try {
			return impl(lr).setExpires(deltaMinutes);
		} finally {
			lr.leave();
		}
	}

	public void invalidate() {
		CallStateManager.LockResult lr = enter();
		try {
			impl(lr).invalidate();
		} finally {
			lr.leave();
		}
	}

	public boolean isReadyToInvalidate() {
		CallStateManager.LockResult lr = enter();
		try {
			return impl(lr).isReadyToInvalidate();
		} finally {
			lr.leave();
		}
	}

	public void encodeURI(URI uri) {
		CallStateManager.LockResult lr = enter();
		try {
			impl(lr).encodeURI(SipURIAdapter.unwrap(uri));
		} finally {
			lr.leave();
		}
	}

	public URL encodeURL(URL url) {
		CallStateManager.LockResult lr = enter();
		try {
			return impl(lr).encodeURL(url);
		} finally {
			lr.leave();
		}
	}

	public Iterator<?> getSessions() {
		CallStateManager.LockResult lr = enter();
		try {
			return new SipSessionIterator(impl(lr).getSessionList(), null, true);
		} finally {
			lr.leave();
		}
	}

	public Iterator<?> getSessions(String protocol) {
		CallStateManager.LockResult lr = enter();
		try {
			return new SipSessionIterator(list(impl(lr).getSessions(protocol)), protocol, true);
		} finally {
			lr.leave();
		}
	}

	public SipSession getSipSession(String id) {
		CallStateManager.LockResult lr = enter();
		try {
			return SipSessionAdapter.wrapImpl(impl(lr).getSipSession(id));
		} finally {
			lr.leave();
		}
	}

	public Object getSession(String id, Protocol protocol) {
		CallStateManager.LockResult lr = enter();
		try {
			Object session = impl(lr).getSession(id, protocol);
			return session instanceof SipSession ? SipSessionAdapter.wrapImpl((SipSession) session) : session;
		} finally {
			lr.leave();
		}
	}

	public ServletTimer getTimer(String id) {
		CallStateManager.LockResult lr = enter();
		try {
			return ServletTimerAdapter.wrapImpl(impl(lr).getTimer(id));
		} finally {
			lr.leave();
		}
	}

	public Collection<ServletTimer> getTimers() {
		CallStateManager.LockResult lr = enter();
		try {
			Collection<ServletTimer> timers = new ArrayList<ServletTimer>();
			for (ServletTimer timer : impl(lr).getTimers()) {
				timers.add(ServletTimerAdapter.wrapImpl(timer));
			}
			return timers;
		} finally {
			lr.leave();
		}
	}

	// ------------------------------------------------------------------ WlssSipApplicationSession

	/**
	 * Runs the action with the call state of this application session locked.
	 */
	public Object doAction(WlssAction action) throws Exception {
		CallStateManager.LockResult lr = enter();
		try {
			impl(lr);
			return action.run();
		} finally {
			lr.leave();
		}
	}

	/**
	 * Hands the action to the context's sessions utility, which runs it later with the call
	 * state locked.
	 */
	public void doAsynchronousAction(WlssAsynchronousAction action) {
		WlssSipSessionsUtil util;
		CallStateManager.LockResult lr = enter();
		try {
			util = (WlssSipSessionsUtil) impl(lr).getContext().getSipSessionsUtil();
		} finally {
			lr.leave();
		}
		util.doAsynchronousAction(id, action);
	}

	public void setPersist(PersistenceType type, boolean persist) {
		CallStateManager.LockResult lr = enter();
		try {
			impl(lr);
			lr.cs.setPersist(type, persist);
		} finally {
			lr.leave();
		}
	}

	public byte getGeoSiteId() {
		CallStateManager.LockResult lr = enter();
		try {
			return impl(lr).getSite();
		} finally {
			lr.leave();
		}
	}

	public <T> T getSession(String name, Class<T> type) {
		CallStateManager.LockResult lr = enter();
		try {
			return impl(lr).getSession(name, type);
		} finally {
			lr.leave();
		}
	}

	public <T> Set<T> getSessions(Class<T> type) {
		CallStateManager.LockResult lr = enter();
		try {
			return impl(lr).getSessions(type);
		} finally {
			lr.leave();
		}
	}

	public <T> T getSession(String name, String key) {
		CallStateManager.LockResult lr = enter();
		try {
			return impl(lr).<T>getSession(name, key);
		} finally {
			lr.leave();
		}
	}

	/**
	 * Facades of the same application session are equal, also one read back and one in use.
	 */
	public boolean equals(Object o) {
		if (o == this) {
			return true;
		}
		if (!(o instanceof SipApplicationSessionAdapter)) {
			return false;
		}
		SipApplicationSessionAdapter other = (SipApplicationSessionAdapter) o;
		return id.equals(other.id) && callId.equals(other.callId);
	}

	public int hashCode() {
		return id.hashCode();
	}

	public String toString() {
		return "SipApplicationSessionAdapter[" + id + "]";
	}
}
