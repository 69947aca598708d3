package com.bea.wcp.sip.engine;

import com.bea.wcp.sip.engine.server.CallStateManager;
import com.bea.wcp.sip.engine.server.SipApplicationSessionImpl;
import com.bea.wcp.sip.engine.server.SipService;

import java.io.Serializable;

import javax.servlet.sip.ServletTimer;
import javax.servlet.sip.SipApplicationSession;

/**
 * What an application sees of a timer of an application session. Every call enters the lock of
 * the call state of the timer's application session. Only the ids are serialized; after
 * deserialization the timer is found again in its application session.
 */
public final class ServletTimerAdapter implements ServletTimer, Serializable {

	private static final long serialVersionUID = 1L;

	private transient ServletTimer impl;

	private final String id;

	/** the id of the call state of the application session */
	private final String callId;

	/** the key of the application session in its call state */
	private final String appSessionId;

	private ServletTimerAdapter(ServletTimer impl) {
		this.impl = impl;
		this.id = impl.getId();
		SipApplicationSessionImpl sas = (SipApplicationSessionImpl) impl.getApplicationSession();
		this.callId = sas.getCallState().getCallId();
		this.appSessionId = sas.getIdPrefix();
	}

	/**
	 * Null gives null, a facade is returned as it is.
	 */
	public static ServletTimer wrapImpl(ServletTimer timer) {
		if (timer == null || timer instanceof ServletTimerAdapter) {
			return timer;
		}
		return new ServletTimerAdapter(timer);
	}

	private CallStateManager.LockResult enter() {
		return SipService.getService().getSipServer().getCallStateManager().enter(callId);
	}

	/**
	 * The timer, found again in its application session after deserialization; the caller holds
	 * the call state lock.
	 */
	private ServletTimer impl(CallStateManager.LockResult lr) {
		if (impl == null) {
			SipApplicationSessionImpl sas = lr.cs.getApplicationSession(appSessionId);
			if (sas != null && sas.isValid()) {
				impl = sas.getTimer(id);
			}
			if (impl == null) {
				throw new IllegalStateException("timer " + id + " no longer exists");
			}
		}
		return impl;
	}

	public String getId() {
		return id;
	}

	public void cancel() {
		CallStateManager.LockResult lr = enter();
		try {
			impl(lr).cancel();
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

	public Serializable getInfo() {
		CallStateManager.LockResult lr = enter();
		try {
			return impl(lr).getInfo();
		} finally {
			lr.leave();
		}
	}

	public long scheduledExecutionTime() {
		CallStateManager.LockResult lr = enter();
		try {
			return impl(lr).scheduledExecutionTime();
		} finally {
			lr.leave();
		}
	}

	public long getTimeRemaining() {
		CallStateManager.LockResult lr = enter();
		try {
			return impl(lr).getTimeRemaining();
		} finally {
			lr.leave();
		}
	}

	/**
	 * Facades of the same timer are equal.
	 */
	public boolean equals(Object o) {
		return o instanceof ServletTimerAdapter && id.equals(((ServletTimerAdapter) o).id)
				&& callId.equals(((ServletTimerAdapter) o).callId);
	}

	public int hashCode() {
		return id.hashCode();
	}

	public String toString() {
		return "ServletTimerAdapter[" + id + "]";
	}
}
