package com.bea.wcp.sip.management.runtime;

import weblogic.management.runtime.RuntimeMBean;

/**
 * Interface for the SipPerformanceRuntimeMBean
 * 
 *
 */
public interface SipPerformanceRuntimeMBean extends RuntimeMBean 
{
	public long getStartTime();
	
	/* The number of SIP messages received */
	public long getMessagesReceived();

	/* The number of SIP messages rejected due to overload */
	public long getMessagesRejected();

	/* The number of SIP messages processed */
	public long getMessagesProcessed();

	/* The number of lock acquisition failures */
	public long getLockFailures();

	/* The number of latencies before timeout */
	public String[] getLatencyCounts();
	public int      getLatencyCountsInterval();
	public int      getLatencyCountsSize();

	/* The number of timers fired */
	public long getTimersProcessed();

	/* Active Call States */

	public long getActiveCallStates();

	public long getDataUsage();

	/**
	 * Requests, hits and valid hits are separate counters. A ratio such as 80 hits out of 100
	 * requests is computed by the caller.
	 */
	public long getCacheRequests();
	public long getCacheHits();
	public long getCacheValidHits();
	public long getCacheSize();

	/**
	 * Timer information comes back as one summary string rather than as counters.
	 */
	public String getTimerSummary();
}
