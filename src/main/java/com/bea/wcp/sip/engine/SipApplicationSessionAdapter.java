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

	/** Runs f on the impl with the call state locked for the time of the call. */
	private <T> T locked(java.util.function.Function<SipApplicationSessionImpl, T> f) {
		CallStateManager.LockResult lr = enter();
		try {
			return f.apply(impl(lr));
		} finally {
			lr.leave();
		}
	}

	private void run(java.util.function.Consumer<SipApplicationSessionImpl> f) {
		locked(s -> {
			f.accept(s);
			return null;
		});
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
		return locked(s -> s.getApplicationName());
	}

	public Object getAttribute(String name) {
		return locked(s -> s.getAttribute(name));
	}

	public Iterator<String> getAttributeNames() {
		return locked(s -> s.getAttributeNames());
	}

	public void setAttribute(String name, Object attribute) {
		run(s -> s.setAttribute(name, attribute));
	}

	public void removeAttribute(String name) {
		run(s -> s.removeAttribute(name));
	}

	public long getCreationTime() {
		return locked(s -> s.getCreationTime());
	}

	public long getExpirationTime() {
		return locked(s -> s.getExpirationTime());
	}

	public long getLastAccessedTime() {
		return locked(s -> s.getLastAccessedTime());
	}

	public boolean getInvalidateWhenReady() {
		return locked(s -> s.getInvalidateWhenReady());
	}

	public void setInvalidateWhenReady(boolean invalidateWhenReady) {
		run(s -> s.setInvalidateWhenReady(invalidateWhenReady));
	}

	public int setExpires(int deltaMinutes) {
		return locked(s -> s.setExpires(deltaMinutes));
	}

	public void invalidate() {
		run(s -> s.invalidate());
	}

	public boolean isReadyToInvalidate() {
		return locked(s -> s.isReadyToInvalidate());
	}

	public void encodeURI(URI uri) {
		run(s -> s.encodeURI(SipURIAdapter.unwrap(uri)));
	}

	public URL encodeURL(URL url) {
		return locked(s -> s.encodeURL(url));
	}

	public Iterator<?> getSessions() {
		return locked(s -> new SipSessionIterator(s.getSessionList(), null, true));
	}

	public Iterator<?> getSessions(String protocol) {
		return locked(s -> new SipSessionIterator(list(s.getSessions(protocol)), protocol, true));
	}

	public SipSession getSipSession(String id) {
		return locked(s -> SipSessionAdapter.wrapImpl(s.getSipSession(id)));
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
		return locked(s -> ServletTimerAdapter.wrapImpl(s.getTimer(id)));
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
		return locked(s -> s.getSite());
	}

	public <T> T getSession(String name, Class<T> type) {
		return locked(s -> s.getSession(name, type));
	}

	public <T> Set<T> getSessions(Class<T> type) {
		return locked(s -> s.getSessions(type));
	}

	public <T> T getSession(String name, String key) {
		return locked(s -> s.<T>getSession(name, key));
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
