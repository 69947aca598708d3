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
import javax.servlet.sip.InviteBranch;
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
		CallStateManager.LockResult lr = enter();
		try {
			return SipServletRequestAdapter.wrapImpl(impl(lr).createRequest(method));
		} finally {
			lr.leave();
		}
	}

	public SipApplicationSession getApplicationSession() {
		CallStateManager.LockResult lr = enter();
		try {
			return SipApplicationSessionAdapter.wrapImpl(impl(lr).getApplicationSession());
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

	public Enumeration<String> getAttributeNames() {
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

	public String getCallId() {
		CallStateManager.LockResult lr = enter();
		try {
			return impl(lr).getCallId();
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

	/**
	 * A copy: the parties of the dialog change only with the dialog.
	 */
	public Address getLocalParty() {
		CallStateManager.LockResult lr = enter();
		try {
			return copy(impl(lr).getLocalParty());
		} finally {
			lr.leave();
		}
	}

	public Address getRemoteParty() {
		CallStateManager.LockResult lr = enter();
		try {
			return copy(impl(lr).getRemoteParty());
		} finally {
			lr.leave();
		}
	}

	public SipApplicationRoutingRegion getRegion() {
		CallStateManager.LockResult lr = enter();
		try {
			return impl(lr).getRegion();
		} finally {
			lr.leave();
		}
	}

	public URI getSubscriberURI() {
		CallStateManager.LockResult lr = enter();
		try {
			return impl(lr).getSubscriberURI();
		} finally {
			lr.leave();
		}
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
		CallStateManager.LockResult lr = enter();
		try {
			return impl(lr).getState();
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
		CallStateManager.LockResult lr = enter();
		try {
			return impl(lr).isReadyToInvalidate();
		} finally {
			lr.leave();
		}
	}

	public void setHandler(String name) throws ServletException {
		CallStateManager.LockResult lr = enter();
		try {
			impl(lr).setHandler(name);
		} finally {
			lr.leave();
		}
	}

	public void setOutboundInterface(InetAddress address) {
		CallStateManager.LockResult lr = enter();
		try {
			impl(lr).setOutboundInterface(address);
		} finally {
			lr.leave();
		}
	}

	public void setOutboundInterface(InetSocketAddress address) {
		CallStateManager.LockResult lr = enter();
		try {
			impl(lr).setOutboundInterface(address);
		} finally {
			lr.leave();
		}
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
