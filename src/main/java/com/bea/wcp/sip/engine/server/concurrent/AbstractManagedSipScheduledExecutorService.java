/*
 * Maps each ManagedScheduledExecutorService scheduling call onto one of three abstract hooks that
 * a subclass supplies: one-shot, periodic or trigger-driven. Runnable and Callable tasks are first
 * wrapped in a TaskWrapper together with the inherited contextSetupProcessor and cc, and the
 * wrapper is what gets scheduled. Periodic calls instead hand over the bare Runnable, with a flag
 * telling fixed-delay from fixed-rate. checkValidation is a helper for subclasses that rejects a
 * task whose application session is missing or invalid, or whose name is already taken on that
 * session.
 */
package com.bea.wcp.sip.engine.server.concurrent;

import com.bea.wcp.sip.engine.server.CanaryContext;
import com.bea.wcp.sip.engine.server.SipApplicationSessionImpl;
import com.bea.wcp.sip.engine.server.concurrent.utils.LogUtils;

import java.util.concurrent.Callable;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import javax.enterprise.concurrent.ManagedScheduledExecutorService;
import javax.enterprise.concurrent.Trigger;

import wlss.repackaged.weblogic.work.concurrent.spi.ConcurrentManagedObjectBuilder;

/**
 * Abstract class for Sip Scheduled Executor Service
 */
public abstract class AbstractManagedSipScheduledExecutorService extends ManagedSipExecutorServiceImpl implements
		ManagedScheduledExecutorService {

	protected abstract <V> ScheduledFuture<V> scheduleOnce(TaskWrapper<V> task, long delay,
			TimeUnit unit);

	/**
	 * fixDelay is true only from scheduleWithFixedDelay and false from scheduleAtFixedRate; the
	 * Runnable arrives unwrapped, so any context wrapping is left to the subclass.
	 */
	protected abstract ScheduledFuture<?> periodSchedule(Runnable command, long initialDelay,
			long period, boolean fixDelay, TimeUnit unit);

	protected abstract <V> ScheduledFuture<V> triggerSchedule(TaskWrapper<V> task, Trigger trigger);

	public AbstractManagedSipScheduledExecutorService(CanaryContext canaryCtx,
			ConcurrentManagedObjectBuilder builder) {
		super(canaryCtx, builder);
	}

	@Override
	public ScheduledFuture<?> schedule(Runnable command, long delay, TimeUnit unit) {
		// Runnable and Callable go through different TaskWrapper constructors; the Runnable one
		// takes an extra second argument, passed as null here.
		return scheduleOnce(new TaskWrapper<Object>(command, null, super.contextSetupProcessor, cc),
				delay, unit);
	}

	@Override
	public <V> ScheduledFuture<V> schedule(Callable<V> callable, long delay, TimeUnit unit) {
		return scheduleOnce(new TaskWrapper<V>(callable, super.contextSetupProcessor, cc), delay,
				unit);
	}

	@Override
	public ScheduledFuture<?> scheduleAtFixedRate(Runnable command, long initialDelay, long period,
			TimeUnit unit) {
		// A zero or negative period is rejected before anything is scheduled, e.g. period 0 throws
		// IllegalArgumentException; initialDelay is not checked here.
		if (period <= 0) {
			throw new IllegalArgumentException(LogUtils
					.getMessageWrongParaemter("period", period));
		}
		return periodSchedule(command, initialDelay, period, false, unit);
	}

	@Override
	public ScheduledFuture<?> scheduleWithFixedDelay(Runnable command, long initialDelay,
			long delay, TimeUnit unit) {
		if (delay <= 0) {
			throw new IllegalArgumentException(LogUtils
					.getMessageWrongParaemter("delay", delay));
		}
		return periodSchedule(command, initialDelay, delay, true, unit);
	}

	@Override
	public ScheduledFuture<?> schedule(Runnable command, Trigger trigger) {
		return triggerSchedule(
				new TaskWrapper<Object>(command, null, super.contextSetupProcessor, cc), trigger);
	}

	@Override
	public <V> ScheduledFuture<V> schedule(Callable<V> callable, Trigger trigger) {
		return triggerSchedule(new TaskWrapper<V>(callable, super.contextSetupProcessor, cc),
				trigger);
	}

	/**
	 * Throws RejectedExecutionException when the session is null or no longer valid, or when it
	 * already holds a future under this task name, so a task name stays unique per session if
	 * callers run this before scheduling.
	 */
	protected <V> void checkValidation(TaskWrapper<V> taskWrapper) {
		SipApplicationSessionImpl sasImpl = taskWrapper.getApplicationSession();
		if (sasImpl == null || !sasImpl.isValid()) {
			throw new RejectedExecutionException(
					"Could not find specified application session.");
		} else {
			if (sasImpl.getTaskFuture(taskWrapper.getTaskName()) != null) {
				throw new RejectedExecutionException(
						"More than one task with the same identity is not allowed");
			}
		}
	}

}
