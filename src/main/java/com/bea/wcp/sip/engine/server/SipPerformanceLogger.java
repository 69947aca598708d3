package com.bea.wcp.sip.engine.server;

import java.io.PrintWriter;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Prints the performance counters: once by {@link #report()}, or every period once
 * {@link #startReporting()} was called. Standard output unless another output is set.
 */
public final class SipPerformanceLogger {

	public enum Format {
		/** Counters and latency counts. */
		FULL,
		/** Counters only. */
		FULL_NO_LATENCY,
		/** Messages only. */
		BRIEF
	}

	private final SipPerformanceRuntime perf;
	private Format format = Format.FULL;
	private PrintWriter out = new PrintWriter(System.out, true);
	private long period = 10000;
	private long lastReceived;
	private long lastTime = System.currentTimeMillis();

	public SipPerformanceLogger(SipPerformanceRuntime perf) {
		this.perf = perf;
	}

	public void setFormat(Format format) {
		this.format = format;
	}

	/**
	 * By name, case ignored; an unknown name keeps the current format.
	 */
	public void setFormat(String name) {
		for (Format f : Format.values()) {
			if (f.name().equalsIgnoreCase(name.trim())) {
				format = f;
			}
		}
	}

	public void setOutput(PrintWriter out) {
		this.out = out;
	}

	/**
	 * The reporting period in milliseconds.
	 */
	public void setPeriod(long period) {
		this.period = period;
	}

	public synchronized void report() {
		long now = System.currentTimeMillis();
		long received = perf.getMessagesReceived();
		long rate = now > lastTime ? (received - lastReceived) * 1000 / (now - lastTime) : 0;
		lastReceived = received;
		lastTime = now;
		StringBuilder sb = new StringBuilder();
		sb.append(new Date(now)).append(" received=").append(received).append(" (").append(rate).append("/s)")
			.append(" processed=").append(perf.getMessagesProcessed())
			.append(" rejected=").append(perf.getMessagesRejected());
		if (format != Format.BRIEF) {
			sb.append(" lockFailures=").append(perf.getLockFailures())
				.append(" timers=").append(perf.getTimersProcessed())
				.append(" callStates=").append(perf.getActiveCallStates())
				.append(" dataUsage=").append(perf.getDataUsage());
		}
		if (format == Format.FULL) {
			for (String count : perf.getLatencyCounts()) {
				sb.append(' ').append(count);
			}
		}
		out.println(sb);
		out.flush();
	}

	public void startReporting() {
		Timer timer = new Timer("SipPerformanceLogger", true);
		timer.schedule(new TimerTask() {
			public void run() {
				report();
			}
		}, period, period);
	}
}
