/*
 * Schedules SIP application tasks with a delay, at a fixed rate or delay, or by a Trigger, always
 * under the task's call state lock. Each scheduling method creates a TaskStateNotifier with no
 * batch listener and checks for nested locking against the canary context and app session id. It
 * then enters the call state manager for the task's call state id and validates the task. Inside
 * that lock it builds a ManagedSipScheduledFutureImpl, wraps it in an adapter and reports the
 * submission to the notifier. The lock is released in finally on every exit.
 */
package com.bea.wcp.sip.engine.server.concurrent;

import com.bea.wcp.sip.engine.ManagedSipScheduledFutureAdapter;
import com.bea.wcp.sip.engine.server.CallStateManager;
import com.bea.wcp.sip.engine.server.CanaryContext;
import com.bea.wcp.sip.engine.server.SipApplicationSessionImpl;
import com.bea.wcp.sip.engine.server.SipService;
import com.bea.wcp.sip.engine.server.concurrent.future.ManagedSipScheduledFutureImpl;
import com.bea.wcp.sip.engine.server.concurrent.utils.ConcurrentUtils;

import java.util.Date;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import javax.enterprise.concurrent.Trigger;

import wlss.repackaged.weblogic.work.concurrent.spi.ConcurrentManagedObjectBuilder;

public class ManagedSipScheduledExecutorServiceImpl extends
		AbstractManagedSipScheduledExecutorService {

	public ManagedSipScheduledExecutorServiceImpl(CanaryContext canaryCtx, ConcurrentManagedObjectBuilder builder) {
		super(canaryCtx, builder);
	}
	
	@Override
	protected <V> ScheduledFuture<V> scheduleOnce(TaskWrapper<V> taskWrapper,
			long delay, TimeUnit unit) {
		TaskStateNotifier<V> stateNotifier = new TaskStateNotifier<V>(this,
				taskWrapper, null);

		// The nested-lock check runs before the call state lock is entered.
		ConcurrentUtils.checkNestedLock(cc, taskWrapper.getAppSessionId());
		// The lock result must be left; the finally releases it even when validation throws
		// RejectedExecutionException.
		CallStateManager.LockResult lr = SipService.getService().getSipServer().getCallStateManager().enter(taskWrapper.getCallStateId());
		try {
			// The base-class validation runs while the call state lock is held.
			checkValidation(taskWrapper);

			ManagedSipScheduledFutureImpl<V> future = new ManagedSipScheduledFutureImpl<V>(
					taskWrapper, stateNotifier, delay, unit, true);

			ManagedSipScheduledFutureAdapter<V> adapter = new ManagedSipScheduledFutureAdapter<V>(
					future);
			// The notifier learns of the submission, with the adapter the caller will hold, before
			// the adapter is returned.
			stateNotifier.taskSubmitted(adapter, true);
			return adapter;
		} finally {
			lr.leave();
		}
	}

	@Override
	protected ScheduledFuture<?> periodSchedule(Runnable command,
			long initialDelay, long delay, boolean fixedDelay, TimeUnit unit) {
		// The Runnable is wrapped with a null result, since periodic tasks yield no value.
		TaskWrapper<Object> taskWrapper = new TaskWrapper<Object>(command, null,
				contextSetupProcessor, cc);
		TaskStateNotifier<Object> stateNotifier = new TaskStateNotifier<Object>(
				this, taskWrapper, null);

		ConcurrentUtils.checkNestedLock(cc, taskWrapper.getAppSessionId());
		CallStateManager.LockResult lr = SipService.getService().getSipServer().getCallStateManager().enter(taskWrapper.getCallStateId());
		try {
			SipApplicationSessionImpl sasImpl = taskWrapper
					.getApplicationSession();
			// A missing or invalidated application session rejects the schedule; the finally still
			// releases the lock.
			if (sasImpl == null || !sasImpl.isValid()) {
				throw new RejectedExecutionException(
						"Could not find specified application session.");
			}

			ManagedSipScheduledFutureImpl<Object> future = new ManagedSipScheduledFutureImpl<Object>(
					taskWrapper, stateNotifier, initialDelay, delay, unit,
					fixedDelay, true);
			ManagedSipScheduledFutureAdapter<Object> adapter = new ManagedSipScheduledFutureAdapter<Object>(
					future);
			stateNotifier.taskSubmitted(adapter, true);
			return adapter;
		} finally {
			lr.leave();
		}
	}

	@Override
	protected <V> ScheduledFuture<V> triggerSchedule(
			TaskWrapper<V> taskWrapper, Trigger trigger) {
		// A null trigger is rejected before any lock is taken.
		if (trigger == null) {
			throw new NullPointerException("The trigger is null");
		}

		Date time = null;
		try {
			// Passing null as the last execution asks the trigger for its first run time, relative
			// to now. Any Throwable the trigger throws is rethrown as a
			// RejectedExecutionException.
			time = trigger.getNextRunTime(null, new Date());
		} catch (Throwable e) {
			throw new RejectedExecutionException(e);
		}

		// A null next run time means the trigger declines to run the task at all, so the schedule
		// is rejected.
		if (time == null) {
			throw new RejectedExecutionException("The next run time is null");
		}
		TaskStateNotifier<V> stateNotifier = new TaskStateNotifier<V>(this,
				taskWrapper, null);

		ConcurrentUtils.checkNestedLock(cc, taskWrapper.getAppSessionId());
		CallStateManager.LockResult lr = SipService.getService().getSipServer().getCallStateManager().enter(taskWrapper.getCallStateId());
		try {
			checkValidation(taskWrapper);

			ManagedSipScheduledFutureImpl<V> future = new ManagedSipScheduledFutureImpl<V>(
					taskWrapper, stateNotifier, Math.max(0, time.getTime() - System.currentTimeMillis()), trigger, true);
			ManagedSipScheduledFutureAdapter<V> adapter = new ManagedSipScheduledFutureAdapter<V>(
					future);
			stateNotifier.taskSubmitted(adapter, true);
			return adapter;
		} finally {
			lr.leave();
		}
	}
}
