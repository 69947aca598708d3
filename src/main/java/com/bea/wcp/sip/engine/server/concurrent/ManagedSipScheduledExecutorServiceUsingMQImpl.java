/*
 * Schedules one-shot, periodic and trigger-driven tasks without running them here. Each method
 * builds a scheduled future with a final constructor flag of false and passes it to the SIP
 * message handler's receiveTask under the task's call state id. The order is always the same:
 * create a TaskStateNotifier, run ConcurrentUtils.checkNestedLock for the application session id,
 * queue the future, then wrap it in the MQ adapter and report that adapter through taskSubmitted.
 */
package com.bea.wcp.sip.engine.server.concurrent;

import com.bea.wcp.sip.engine.ManagedSipScheduledFutureUsingMQAdapter;
import com.bea.wcp.sip.engine.server.CanaryContext;
import com.bea.wcp.sip.engine.server.MessageHandler;
import com.bea.wcp.sip.engine.server.SipService;
import com.bea.wcp.sip.engine.server.concurrent.future.ManagedSipScheduledFutureImpl;
import com.bea.wcp.sip.engine.server.concurrent.utils.ConcurrentUtils;

import java.util.Date;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import javax.enterprise.concurrent.Trigger;

import wlss.repackaged.weblogic.work.concurrent.spi.ConcurrentManagedObjectBuilder;

/**
 * Variant that takes no call state lock here; each future is queued with the message handler under
 * the task's call state id, and the caller gets the MQ adapter.
 */
public class ManagedSipScheduledExecutorServiceUsingMQImpl extends AbstractManagedSipScheduledExecutorService {

	/**
	 * The canary context cc and the contextSetupProcessor used by the methods below come from the
	 * abstract base.
	 */
	public ManagedSipScheduledExecutorServiceUsingMQImpl(CanaryContext canaryCtx, ConcurrentManagedObjectBuilder builder) {
		super(canaryCtx, builder);
	}
	
	@Override
	protected <V> ScheduledFuture<V> scheduleOnce(TaskWrapper<V> taskWrapper,
			long delay, TimeUnit unit) {
		// No method in this class passes a batch listener, so the notifier's listener is always
		// null.
		TaskStateNotifier<V> stateNotifier = new TaskStateNotifier<V>(this,
				taskWrapper, null);

		// Only the nested-lock check runs before queueing; no application-session validation
		// happens in this class.
		ConcurrentUtils.checkNestedLock(cc, taskWrapper.getAppSessionId());
		// The final false is passed by every future in this class; the locking variant passes true
		// instead.
		ManagedSipScheduledFutureImpl<V> future = new ManagedSipScheduledFutureImpl<V>(
				taskWrapper, stateNotifier, delay, unit, false);
		MessageHandler mh = SipService.getService().getSipServer().getMessageHandler();
		// The future is queued before the adapter exists; taskSubmitted runs after queueing.
		mh.receiveTask(taskWrapper.getCallStateId(), future);
		ManagedSipScheduledFutureUsingMQAdapter<V> adapter = new ManagedSipScheduledFutureUsingMQAdapter<V>(
				future);
		stateNotifier.taskSubmitted(adapter, true);
		return adapter;
	}

	@Override
	protected ScheduledFuture<?> periodSchedule(Runnable command,
			long initialDelay, long delay, boolean fixedDelay, TimeUnit unit) {
		// A periodic Runnable is wrapped with a null result, so the future has no value to return.
		TaskWrapper<Object> taskWrapper = new TaskWrapper<Object>(command, null,
				contextSetupProcessor, cc);
		TaskStateNotifier<Object> stateNotifier = new TaskStateNotifier<Object>(
				this, taskWrapper, null);

		ConcurrentUtils.checkNestedLock(cc, taskWrapper.getAppSessionId());
		ManagedSipScheduledFutureImpl<Object> future = new ManagedSipScheduledFutureImpl<Object>(
				taskWrapper, stateNotifier, initialDelay, delay, unit,
				fixedDelay, false);
		MessageHandler mh = SipService.getService().getSipServer().getMessageHandler();
		mh.receiveTask(taskWrapper.getCallStateId(), future);
		ManagedSipScheduledFutureUsingMQAdapter<Object> adapter = new ManagedSipScheduledFutureUsingMQAdapter<Object>(
				future);
		stateNotifier.taskSubmitted(adapter, true);
		return adapter;
	}

	@Override
	protected <V> ScheduledFuture<V> triggerSchedule(
			TaskWrapper<V> taskWrapper, Trigger trigger) {
		// A null trigger fails with NullPointerException before the trigger is asked for a run
		// time.
		if (trigger == null) {
			throw new NullPointerException("The trigger is null");
		}

		Date time = null;
		try {
			// Trigger errors and a null next run time reject the task before anything is queued.
			time = trigger.getNextRunTime(null, new Date());
		} catch (Throwable e) {
			throw new RejectedExecutionException(e);
		}

		if (time == null) {
			throw new RejectedExecutionException("The next run time is null");
		}
		TaskStateNotifier<V> stateNotifier = new TaskStateNotifier<V>(this,
				taskWrapper, null);

		ConcurrentUtils.checkNestedLock(cc, taskWrapper.getAppSessionId());
		// The delay is the time left until the trigger's first run, clamped at zero and given in
		// milliseconds without a unit. For example, a run time 1500 ms ahead gives 1500, and one
		// already 200 ms past gives 0.
		ManagedSipScheduledFutureImpl<V> future = new ManagedSipScheduledFutureImpl<V>(
				taskWrapper, stateNotifier, Math.max(0, time.getTime() - System.currentTimeMillis()), trigger, false);
		MessageHandler mh = SipService.getService().getSipServer()
		.getMessageHandler();
		mh.receiveTask(taskWrapper.getCallStateId(), future);
		ManagedSipScheduledFutureUsingMQAdapter<V> adapter = new ManagedSipScheduledFutureUsingMQAdapter<V>(
				future);
		stateNotifier.taskSubmitted(adapter, true);
		return adapter;
	}
}
