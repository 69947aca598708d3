package com.bea.wcp.sip.management.performance;

/**
 * The server's performance management; the engine's counters are kept by its
 * SipPerformanceRuntime.
 */
public class PerformanceManager {
}
