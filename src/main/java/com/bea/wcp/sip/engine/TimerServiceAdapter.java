package com.bea.wcp.sip.engine;

import java.io.Serializable;

import javax.servlet.sip.ServletTimer;
import javax.servlet.sip.SipApplicationSession;
import javax.servlet.sip.TimerService;

/**
 * The context's timer service as the application sees it: application sessions it is given are
 * unwrapped, timers it makes come out as their facades.
 */
public class TimerServiceAdapter implements TimerService {

	private final TimerService impl;

	public TimerServiceAdapter(TimerService impl) {
		this.impl = impl;
	}

	static SipApplicationSession unwrap(SipApplicationSession sas) {
		return sas instanceof SipApplicationSessionAdapter ? ((SipApplicationSessionAdapter) sas).getImpl() : sas;
	}

	public ServletTimer createTimer(SipApplicationSession appSession, long delay, boolean isPersistent,
			Serializable info) {
		return ServletTimerAdapter.wrapImpl(impl.createTimer(unwrap(appSession), delay, isPersistent, info));
	}

	public ServletTimer createTimer(SipApplicationSession appSession, long delay, long period,
			boolean fixedDelay, boolean isPersistent, Serializable info) {
		return ServletTimerAdapter.wrapImpl(impl.createTimer(unwrap(appSession), delay, period, fixedDelay,
				isPersistent, info));
	}
}
