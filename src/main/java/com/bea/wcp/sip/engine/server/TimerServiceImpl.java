/*
 * Builds one-shot and repeating servlet timers for an application session. Both methods pass the
 * session through impl first, so a timer is only made for a session that is still valid and is the
 * container's own implementation.
 */
package com.bea.wcp.sip.engine.server;

import java.io.Serializable;

import javax.servlet.sip.SipApplicationSession;
import javax.servlet.sip.TimerService;

/**
 * Creates the timers of an application's sessions.
 */
public final class TimerServiceImpl implements TimerService {

	public ServletTimerImpl createTimer(SipApplicationSession appSession, long delay, boolean isPersistent, Serializable info) {
		return new ServletTimerImpl(impl(appSession), delay, isPersistent, info);
	}

	public ServletTimerImpl createTimer(SipApplicationSession appSession, long delay, long period, boolean fixedDelay,
			boolean isPersistent, Serializable info) {
		return new ServletTimerImpl(impl(appSession), delay, period, fixedDelay, isPersistent, info);
	}

	/**
	 * An invalidated session is rejected with IllegalStateException before the cast. A session of
	 * any other class fails the cast with ClassCastException.
	 */
	private static SipApplicationSessionImpl impl(SipApplicationSession sas) {
		if (!sas.isValid()) {
			throw new IllegalStateException("application session " + sas.getId() + " is invalid");
		}
		return (SipApplicationSessionImpl) sas;
	}
}
