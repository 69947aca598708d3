package com.bea.wcp.sip.engine.server;

import com.bea.wcp.sip.management.internal.SipServerRuntime;
import com.bea.wcp.sip.management.runtime.SipPerformanceRuntimeMBean;

import java.util.concurrent.atomic.AtomicLong;

import weblogic.management.ManagementException;
import weblogic.management.runtime.RuntimeMBeanDelegate;

/**
 * Message, lock and timer counters of the engine; call-state figures come from the server's
 * call-state manager.
 */
public final class SipPerformanceRuntime extends RuntimeMBeanDelegate implements SipPerformanceRuntimeMBean {

	private final CanaryServer server;
	private final long startTime = System.currentTimeMillis();
	private final AtomicLong rejected = new AtomicLong();
	private final AtomicLong processed = new AtomicLong();
	private final AtomicLong lockFailures = new AtomicLong();
	private final AtomicLong timers = new AtomicLong();

	public SipPerformanceRuntime(CanaryServer server, SipServerRuntime serverRuntime) throws ManagementException {
		super(serverRuntime != null ? serverRuntime.getName() : server.getContainerName());
		this.server = server;
	}

	/**
	 * A received message went through the engine.
	 */
	public void messageProcessed(SipServletMessageImpl msg) {
		processed.incrementAndGet();
	}

	/**
	 * A received message was turned away (overload, or its call state could not be had).
	 */
	public void messageRejected() {
		rejected.incrementAndGet();
	}

	public void lockFailed() {
		lockFailures.incrementAndGet();
	}

	public void timerProcessed() {
		timers.incrementAndGet();
	}

	public long getStartTime() {
		return startTime;
	}

	/**
	 * Every received message is either processed or rejected.
	 */
	public long getMessagesReceived() {
		return processed.get() + rejected.get();
	}

	public long getMessagesRejected() {
		return rejected.get();
	}

	public long getMessagesProcessed() {
		return processed.get();
	}

	public long getLockFailures() {
		return lockFailures.get();
	}

	/**
	 * No latency histogram is kept (latencies go to the latency log).
	 */
	public String[] getLatencyCounts() {
		return new String[0];
	}

	public int getLatencyCountsInterval() {
		return 0;
	}

	public int getLatencyCountsSize() {
		return 0;
	}

	public long getTimersProcessed() {
		return timers.get();
	}

	public long getActiveCallStates() {
		CallStateManager csm = server.getCallStateManager();
		return csm == null ? 0 : csm.getActiveCallStates();
	}

	public long getDataUsage() {
		CallStateManager csm = server.getCallStateManager();
		return csm == null ? 0 : csm.getDataUsage();
	}

	/**
	 * The local call-state store has no read cache: no requests or hits are counted.
	 */
	public long getCacheRequests() {
		return 0;
	}

	public long getCacheHits() {
		return 0;
	}

	public long getCacheValidHits() {
		return 0;
	}

	public long getCacheSize() {
		CallStateManager csm = server.getCallStateManager();
		return csm == null ? 0 : csm.getCacheSize();
	}

	public String getTimerSummary() {
		return "timers processed=" + timers.get();
	}
}
