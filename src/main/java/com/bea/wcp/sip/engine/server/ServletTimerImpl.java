package com.bea.wcp.sip.engine.server;

import java.io.Serializable;
import java.util.concurrent.atomic.AtomicLong;

import com.bea.wcp.sip.engine.server.concurrent.future.ManagedSipScheduledFutureImpl;

import javax.servlet.sip.ServletTimer;
import javax.servlet.sip.SipApplicationSession;

/**
 * A timer of an application session, run on the session's call state: when it is due the
 * session's timer listeners are told; a repeating timer is then scheduled again, at a fixed rate
 * from its first time or with a fixed delay from its run.
 */
public class ServletTimerImpl implements ServletTimer, Serializable, Cloneable {

	private static final long serialVersionUID = 1L;

	private static final AtomicLong NEXT_ID = new AtomicLong();

	private final SipApplicationSessionImpl appSession;
	private final Serializable info;
	private final boolean persistent;
	private final long period;
	private final boolean fixedDelay;
	private final String id;
	private long time;
	private int timerId = -1;
	private boolean cancelled;

	public ServletTimerImpl(SipApplicationSession appSession, long delay, boolean persistent, Serializable info) {
		this(appSession, delay, -1, false, persistent, info);
	}

	public ServletTimerImpl(SipApplicationSession appSession, long delay, long period, boolean fixedDelay,
			boolean persistent, Serializable info) {
		this.appSession = (SipApplicationSessionImpl) appSession;
		this.info = info;
		this.persistent = persistent;
		this.period = period;
		this.fixedDelay = fixedDelay;
		this.id = appSession.getId() + "-timer-" + NEXT_ID.incrementAndGet();
		addTimer();
		schedule(delay);
	}

	/** Registers the timer with its session; a managed task's timer registers its future instead. */
	protected void addTimer() {
		appSession.addTimer(this);
	}

	private void schedule(long delay) {
		time = System.currentTimeMillis() + Math.max(delay, 0);
		timerId = appSession.getCallState().scheduleTimer(new Fire(this), delay);
	}

	/**
	 * Runs when due: tells the listeners, then schedules the next run of a repeating timer.
	 */
	void fire() {
		if (cancelled) {
			return;
		}
		long due = time;
		if (period <= 0) {
			appSession.removeTimer(this);
		}
		if (info instanceof ManagedSipScheduledFutureImpl) {
			((ManagedSipScheduledFutureImpl<?>) info).run();
		} else {
			appSession.timeout(this);
		}
		if (period > 0 && !cancelled) {
			long next = fixedDelay ? period : due + period - System.currentTimeMillis();
			schedule(next);
		}
	}

	public String getId() {
		return id;
	}

	/** The time the timer is due next. */
	public long getTime() {
		return time;
	}

	public Serializable getInfo() {
		return info;
	}

	public boolean isPersistent() {
		return persistent;
	}

	public long scheduledExecutionTime() {
		return time;
	}

	public long getTimeRemaining() {
		return time - System.currentTimeMillis();
	}

	public SipApplicationSession getApplicationSession() {
		return appSession;
	}

	public void cancel() {
		cancelTimer();
	}

	/**
	 * Stops the timer and takes it off its session.
	 */
	public void cancelTimer() {
		cancelled = true;
		if (timerId >= 0) {
			appSession.getCallState().cancelTimer(timerId);
		}
		appSession.removeTimer(this);
	}

	public Object clone() {
		try {
			return super.clone();
		} catch (CloneNotSupportedException e) {
			throw new AssertionError(e);
		}
	}

	private static final class Fire implements Runnable, Serializable {
		private static final long serialVersionUID = 1L;
		private final ServletTimerImpl timer;

		Fire(ServletTimerImpl timer) {
			this.timer = timer;
		}

		public void run() {
			timer.fire();
		}

		public String toString() {
			return "ServletTimer " + timer.id;
		}
	}
}
