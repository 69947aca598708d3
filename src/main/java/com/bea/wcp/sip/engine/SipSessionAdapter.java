package com.bea.wcp.sip.engine;

import com.bea.wcp.sip.engine.server.CallState;
import com.bea.wcp.sip.engine.server.CallStateManager;
import com.bea.wcp.sip.engine.server.CanaryContext;
import com.bea.wcp.sip.engine.server.InviteBranchImpl;
import com.bea.wcp.sip.engine.server.SipApplicationSessionImpl;
import com.bea.wcp.sip.engine.server.SipService;
import com.bea.wcp.sip.engine.server.SipSessionImpl;

import java.io.Serializable;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.Enumeration;

import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.sip.Address;
import javax.servlet.sip.ForkingContext;
import javax.servlet.sip.InviteBranch;
import javax.servlet.sip.SessionKeepAlive;
import javax.servlet.sip.SipApplicationSession;
import javax.servlet.sip.SipServletRequest;
import javax.servlet.sip.SipSession;
import javax.servlet.sip.URI;
import javax.servlet.sip.ar.SipApplicationRoutingRegion;

/**
 * What an application sees of a SIP session: one facade per session, kept on the session. Every
 * call enters the lock of the session's call state and works on the session found in it. Only
 * the ids are serialized; after deserialization the session is found again through its call
 * state and application session.
 */
public final class SipSessionAdapter implements SipSession, Serializable {

	private static final long serialVersionUID = 1L;

	private transient SipSessionImpl impl;

	private final String id;

	/** the id of the call state the session is kept in */
	private final String callId;

	/** the id prefix of the application session, under which the call state keeps it */
	private final String appSessionId;

	private SipSessionAdapter(SipSessionImpl impl) {
		this.impl = impl;
		this.id = impl.getId();
		this.callId = impl.getInternalCallId();
		SipApplicationSession sas = impl.getApplicationSession();
		this.appSessionId = sas instanceof SipApplicationSessionImpl
				? ((SipApplicationSessionImpl) sas).getIdPrefix() : null;
	}

	/**
	 * The facade of a session, created on first use and kept on the session. Null gives null, and
	 * a session that is not the engine's (a facade, too) is returned as it is.
	 */
	public static SipSession wrapImpl(SipSession session) {
		if (!(session instanceof SipSessionImpl)) {
			return session;
		}
		SipSessionImpl sessionImpl = (SipSessionImpl) session;
		synchronized (sessionImpl) {
			SipSessionAdapter adapter = sessionImpl.getFacade();
			if (adapter == null) {
				adapter = new SipSessionAdapter(sessionImpl);
				sessionImpl.setFacade(adapter);
			}
			return adapter;
		}
	}

	public String getInternalCallId() {
		return callId;
	}

	/**
	 * The session, looked up under the call state lock when this facade was deserialized.
	 */
	public SipSessionImpl getImpl() {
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
	 * The session kept in the given call state, which the caller has locked; null when it is
	 * there no more. The facade is put back on a session read back, so that wrapImpl gives this
	 * facade again.
	 */
	public SipSessionImpl getImpl(CallState cs) {
		if (impl == null && cs != null && appSessionId != null) {
			SipApplicationSessionImpl sas = cs.getApplicationSession(appSessionId);
			if (sas != null && sas.isValid()) {
				impl = (SipSessionImpl) sas.getSipSession(id);
			}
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
	private <T> T locked(java.util.function.Function<SipSessionImpl, T> f) {
		CallStateManager.LockResult lr = enter();
		try {
			return f.apply(impl(lr));
		} finally {
			lr.leave();
		}
	}

	private void run(java.util.function.Consumer<SipSessionImpl> f) {
		locked(s -> {
			f.accept(s);
			return null;
		});
	}

	private SipSessionImpl impl(CallStateManager.LockResult lr) {
		SipSessionImpl s = getImpl(lr.cs);
		if (s == null) {
			throw new IllegalStateException("SipSession " + id + " no longer exists");
		}
		return s;
	}

	private static Address copy(Address address) {
		return address == null ? null : (Address) address.clone();
	}

	public String getId() {
		return id;
	}

	public SipServletRequest createRequest(String method) {
		return locked(s -> SipServletRequestAdapter.wrapImpl(s.createRequest(method)));
	}

	public SipApplicationSession getApplicationSession() {
		return locked(s -> SipApplicationSessionAdapter.wrapImpl(s.getApplicationSession()));
	}

	public Object getAttribute(String name) {
		return locked(s -> s.getAttribute(name));
	}

	public Enumeration<String> getAttributeNames() {
		return locked(s -> s.getAttributeNames());
	}

	public void setAttribute(String name, Object attribute) {
		run(s -> s.setAttribute(name, attribute));
	}

	public void removeAttribute(String name) {
		run(s -> s.removeAttribute(name));
	}

	public String getCallId() {
		return locked(s -> s.getCallId());
	}

	public long getCreationTime() {
		return locked(s -> s.getCreationTime());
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

	/**
	 * A copy: the parties of the dialog change only with the dialog.
	 */
	public Address getLocalParty() {
		return locked(s -> copy(s.getLocalParty()));
	}

	public Address getRemoteParty() {
		return locked(s -> copy(s.getRemoteParty()));
	}

	public SipApplicationRoutingRegion getRegion() {
		return locked(s -> s.getRegion());
	}

	public URI getSubscriberURI() {
		return locked(s -> s.getSubscriberURI());
	}

	public ServletContext getServletContext() {
		CallStateManager.LockResult lr = enter();
		try {
			ServletContext context = impl(lr).getServletContext();
			if (context instanceof CanaryContext) {
				return ServletContextAdapter.wrapImpl((CanaryContext) context);
			}
			return context;
		} finally {
			lr.leave();
		}
	}

	public State getState() {
		return locked(s -> s.getState());
	}

	public void invalidate() {
		run(s -> s.invalidate());
	}

	/**
	 * False also when the session is gone from its call state.
	 */
	public boolean isValid() {
		CallStateManager.LockResult lr = enter();
		try {
			SipSessionImpl s = getImpl(lr.cs);
			return s != null && s.isValid();
		} finally {
			lr.leave();
		}
	}

	public boolean isReadyToInvalidate() {
		return locked(s -> s.isReadyToInvalidate());
	}

	public void setHandler(String name) throws ServletException {
		run(s -> s.setHandler(name));
	}

	public void setOutboundInterface(InetAddress address) {
		run(s -> s.setOutboundInterface(address));
	}

	public void setOutboundInterface(InetSocketAddress address) {
		run(s -> s.setOutboundInterface(address));
	}

	public InviteBranch getActiveInviteBranch() {
		CallStateManager.LockResult lr = enter();
		try {
			InviteBranch branch = impl(lr).getActiveInviteBranch();
			if (branch instanceof InviteBranchImpl) {
				return InviteBranchAdapter.wrapImpl((InviteBranchImpl) branch);
			}
			return branch;
		} finally {
			lr.leave();
		}
	}

	public SessionKeepAlive getKeepAlive() {
		return locked(s -> SessionKeepAliveAdapter.wrapImpl(s.getKeepAlive()));
	}

	public ForkingContext getForkingContext() {
		return locked(s -> ForkingContextAdapter.wrapImpl(s.getForkingContext()));
	}

	/**
	 * Facades of the same session are equal, also one read back and one still in use.
	 */
	public boolean equals(Object o) {
		if (o == this) {
			return true;
		}
		if (!(o instanceof SipSessionAdapter)) {
			return false;
		}
		SipSessionAdapter other = (SipSessionAdapter) o;
		return id.equals(other.id) && callId.equals(other.callId);
	}

	public int hashCode() {
		return id.hashCode();
	}

	public String toString() {
		return "SipSessionAdapter[" + id + "]";
	}
}
