/*
 * Scheduled future for a task that runs at nextRunTime, where -1 means that no run is pending.
 * getDelay reports the time left until nextRunTime. compareTo orders by nextRunTime, with
 * sequenceNumber breaking ties. Both run and cancellation set nextRunTime to -1.
 */
package com.bea.wcp.sip.engine.server.concurrent.future;

import com.bea.wcp.sip.engine.server.concurrent.TaskStateNotifier;
import com.bea.wcp.sip.engine.server.concurrent.TaskWrapper;

import java.util.concurrent.CancellationException;
import java.util.concurrent.Delayed;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import weblogic.diagnostics.debug.DebugLogger;

/**
 * 
 * Implementation of ManagedScheduledFuture interface.
 * 
 */
public class ManagedScheduledFutureImpl<V> extends AbstractFutureImpl<V>
		implements ScheduledFuture<V> {

	/**
	 * default constructor for externalization
	 */
	public ManagedScheduledFutureImpl() {
	}

	/**
	 * this class' constructor
	 * 
	 * @param task
	 *            Task to run
	 * @param stateNotifier
	 *            State notifier
	 * @param nextRun
	 *            First run time
	 */
	public ManagedScheduledFutureImpl(TaskWrapper<V> task,
			TaskStateNotifier<V> stateNotifier, long nextRun) {
		super(task, stateNotifier, DebugLogger.getDebugLogger("DebugConcurrentMSES"),
				nextRun);
	}

	public long getDelay(TimeUnit unit) {
		// For example, a nextRunTime 1500 ms ahead with unit SECONDS converts to 1, because
		// convert truncates; a past time gives a negative value.
		return unit.convert(nextRunTime - System.currentTimeMillis(),
				TimeUnit.MILLISECONDS);
	}

	public int compareTo(Delayed other) {
		if (other == this) // compare zero ONLY if same object
			return 0;
		// other Delayed implementations always sort after this one
		if (other instanceof ManagedScheduledFutureImpl) {
			ManagedScheduledFutureImpl<V> x = (ManagedScheduledFutureImpl<V>) other;
			// Futures with no pending run (-1) sort after scheduled ones, and between two of them
			// the lower sequenceNumber comes first.
			if ((nextRunTime == -1) && (x.nextRunTime == -1)) {
				return sequenceNumber < x.sequenceNumber ? -1 : 1;
			} else if (nextRunTime == -1) {
				return 1;
			} else if (x.nextRunTime == -1) {
				return -1;
			}
			// Equal run times fall through to sequenceNumber, so two distinct futures never
			// compare as 0.
			long diff = nextRunTime - x.nextRunTime;
			if (diff < 0) {
				return -1;
			} else if (diff > 0) {
				return 1;
			} else if (sequenceNumber < x.sequenceNumber) {
				return -1;
			} else {
				return 1;
			}
		} else {
			return 1;
		}
	}

	public void run() {
		try {
			doRun(true);
		} finally {
			// The finally block clears nextRunTime even if doRun throws, so later ordering and
			// delay checks treat the future as having no pending run.
			nextRunTime = -1;
		}
	}

	protected final void onCanceling(CancellationException cancelErr) {
		// nextRunTime is cleared before the base cancellation handling runs.
		nextRunTime = -1;
		super.onCanceling(cancelErr);
	}
}
