/*
 * Accepts futures for submitted concurrent tasks and binds each one to a SIP application session,
 * queuing them per session id or session key. addTask finds the target in one of three places: the
 * task's execution properties, a newly created session, or the session in the current scope. It
 * then hands the future to a TaskQueue for that target. A TaskQueue is drained by at most one
 * thread at a time, which takes the call-state lock, registers each future with the session and
 * starts a servlet timer for it. If the lock times out, a daemon Timer retries later through the
 * work manager with a growing delay.
 */
package com.bea.wcp.sip.engine.server.concurrent.utils;

import com.bea.wcp.sip.engine.server.CallStateException;
import com.bea.wcp.sip.engine.server.CallStateManager;
import com.bea.wcp.sip.engine.server.CanaryContext;
import com.bea.wcp.sip.engine.server.LockTimeoutException;
import com.bea.wcp.sip.engine.server.ServletTimerImpl;
import com.bea.wcp.sip.engine.server.SipApplicationSessionImpl;
import com.bea.wcp.sip.engine.server.SipApplicationSessionScopeContext;
import com.bea.wcp.sip.engine.server.SipService;
import com.bea.wcp.sip.engine.server.concurrent.future.AbstractFutureImpl;
import com.bea.wcp.sip.i18n.EngineLogger;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Proxy;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import javax.enterprise.concurrent.ManagedTask;
import javax.servlet.sip.SipApplicationSession;

import weblogic.utils.Debug;
import weblogic.utils.DebugCategory;
import weblogic.work.WorkManager;
import weblogic.work.WorkManagerFactory;

import wlss.repackaged.weblogic.work.concurrent.ContextProxyInvocationHandler;

public class FutureHandler {
	private static final DebugCategory DEBUG = Debug.getCategory("wlss.concurrent");
	/**
	 * Cap on retry backoff: a retry delay is doubled only while it is below this value. It is read
	 * from a system property, default 50 ms.
	 */
	private static final int MAX_SLEEP_TIME = Integer.getInteger("wlss.callstate.lock.maxSleepTimeMillis", 50);
	/**
	 * First retry delay in milliseconds, read from a system property, default 10.
	 */
	private static final int INIT_DELAY = Integer.getInteger("wlss.replication.retry.delay", 10);
	/**
	 * Queues keyed by session id or key, guarded by synchronizing on the map itself. An entry is
	 * removed once its queue is found empty.
	 */
	private final HashMap<String, TaskQueue<?>> taskQueues = new HashMap<String, TaskQueue<?>>();
	private final Timer timer;
	private final WorkManager workManager;
	private CanaryContext canaryCtx = null;

	public FutureHandler(CanaryContext canaryCtx) {
		this.canaryCtx = canaryCtx;
		// Daemon timer, so pending retries do not keep the JVM alive. It only fires
		// RetryTimerTask, which passes its work on to workManager.
		this.timer = new Timer(true);
		this.workManager = WorkManagerFactory.getInstance().find("wlss.timer");
	}

	/**
	 * A session id takes precedence over a key. An id queues by id with create off, a key queues
	 * by key with the task's create flag, and with neither the future is rejected at once. Returns
	 * true in every case, including rejection.
	 */
	public boolean addTask(AbstractFutureImpl<?> future) {
		String id = getSasId(future.getTask().getUserTask());
		if (id != null) {
			TaskQueue q = getTaskQueue(id);
			q.addTask(future, true, false);
		} else {
			String key = getSasKey(future.getTask().getUserTask());
			if (key != null) {
				TaskQueue q = getTaskQueue(key);
				q.addTask(future, false, isSasCreated(future.getTask().getUserTask()));
			} else {
				future.reject("no SipApplication session found!");
			}
		}

		return true;
	}

	/**
	 * Uses the id from the execution properties when present. Only when both id and key are absent
	 * does it fall back, creating a new session if the create property is true or else taking the
	 * session bound to the current scope. It returns null if there is no scope session.
	 */
	private String getSasId(Object task) {
		String id = null;
		Map<String, String> contextObjectProperties = getExecutionProperties(task);

		id = ConcurrentUtils.getSasId(contextObjectProperties);
		if (id == null && ConcurrentUtils.getSasKey(contextObjectProperties) == null) {
			if (isSasCreated(task)) {
				SipApplicationSession sas = createApplicationSession();
				id = sas.getId();
			} else {
				id = getCurrentSasId();
			}
		}

		return id;
	}

	private String getSasKey(Object task) {
		Map<String, String> contextObjectProperties = getExecutionProperties(task);

		return ConcurrentUtils.getSasKey(contextObjectProperties);
	}

	private boolean isSasCreated(Object task) {
		Map<String, String> contextObjectProperties = getExecutionProperties(task);
		if (contextObjectProperties != null) {
			// A missing property parses as false.
			return Boolean.parseBoolean(
					contextObjectProperties.get("javax.servlet.sip.ApplicationSession.create"));
		}
		return false;
	}

	private String getCurrentSasId() {
		String id = null;
		if (SipApplicationSessionScopeContext.getApplicationSession() != null) {
			id = SipApplicationSessionScopeContext.getApplicationSession().getId();
		}
		return id;
	}

	private SipApplicationSession createApplicationSession() {
		SipApplicationSession sas;

		// The new session is built while holding the call-state lock. The lock is released in
		// finally even if construction throws.
		CallStateManager.LockResult lr = SipService.getService().getSipServer().getCallStateManager()
				.enter(this.canaryCtx.getConcurrencyMode());

		try {
			sas = new SipApplicationSessionImpl(this.canaryCtx, lr.cs, true);
			sas.setInvalidateWhenReady(false);
		} finally {
			lr.leave();
		}

		return sas;
	}

	/**
	 * A ManagedTask supplies its properties directly, and any other task is checked for a context
	 * proxy. The result is null when neither applies.
	 */
	private Map<String, String> getExecutionProperties(Object task) {
		Map<String, String> contextObjectProperties = null;
		if ((task instanceof ManagedTask)) {
			contextObjectProperties = ((ManagedTask) task).getExecutionProperties();
		} else {
			contextObjectProperties = getContextProxyProperties(task);
		}
		return contextObjectProperties;
	}

	private Map<String, String> getContextProxyProperties(Object task) {
		Map<String, String> contextObjectProperties = null;
		if (Proxy.isProxyClass(task.getClass())) {
			InvocationHandler handler = Proxy.getInvocationHandler(task);
			if ((handler instanceof ContextProxyInvocationHandler)) {
				ContextProxyInvocationHandler cpih = (ContextProxyInvocationHandler) handler;
				contextObjectProperties = cpih.getExecutionProperties();
			}
		}
		return contextObjectProperties;
	}

	/**
	 * Get-or-create under the map lock, so concurrent callers for the same id share one queue.
	 */
	private TaskQueue getTaskQueue(String appSessionId) {
		synchronized (this.taskQueues) {
			TaskQueue<?> tq = this.taskQueues.get(appSessionId);
			if (tq == null) {
				if (DEBUG.isEnabled()) {
					com.bea.wcp.sip.util.Debug.say("Creating short-running task queue: call id = " + appSessionId);
				}
				tq = new TaskQueue<>(appSessionId);
				this.taskQueues.put(appSessionId, tq);
			}
			return tq;
		}
	}

	/**
	 * Per-target FIFO of futures. The processing flag lets only one thread drain at a time, and
	 * tasks added during a drain are picked up by the running loop.
	 */
	private class TaskQueue<T> implements Runnable {
		private String Id;
		private LinkedList<AbstractFutureImpl<T>> tasks;
		private boolean processing = false;

		private TaskQueue<T>.RetryTimerTask timerTask;
		private int totalDelay = 0;
		private boolean create = false;
		private boolean isSasId = false;

		TaskQueue(String id) {
			this.Id = id;
			this.tasks = new LinkedList<>();
		}

		boolean addTask(AbstractFutureImpl<T> task, boolean isSasId, boolean create) {
			// Each call overwrites these flags, so the values from the latest add decide how the
			// next drain looks up the session.
			this.isSasId = isSasId;
			this.create = create;
			return addTask(task);
		}

		boolean addTask(AbstractFutureImpl<T> task) {
			synchronized (this) {
				this.tasks.add(task);
				if (FutureHandler.DEBUG.isEnabled()) {
					if (this.isSasId) {
						com.bea.wcp.sip.util.Debug.say("add task into queue with sas-id = [" + this.Id + "]");
					} else {
						com.bea.wcp.sip.util.Debug.say("add task into queue with key = [" + this.Id + "]");
					}
				}
			}
			try {
				// Runs outside the queue lock. If no drain is in progress, the calling thread
				// drains the queue itself.
				checkMessages(false);
			} catch (CallStateException e) {
				throw new IllegalStateException("Call state exception occurred.", e);
			}

			return true;
		}

		/**
		 * Removing the queue from the map and clearing processing happen under this queue's lock.
		 * An add that reaches this queue later therefore starts a new drain instead of waiting on
		 * one that has ended.
		 */
		synchronized AbstractFutureImpl<T> nextTask() {
			AbstractFutureImpl<T> msg = this.tasks.poll();
			if (msg == null) {
				synchronized (FutureHandler.this.taskQueues) {
					FutureHandler.this.taskQueues.remove(this.Id);
					if (FutureHandler.DEBUG.isEnabled()) {
						com.bea.wcp.sip.util.Debug.say("Removed task queue: sas-id = [" + this.Id + "]");
					}
				}
				this.processing = false;
			}
			return msg;
		}

		private void checkMessages(boolean isTimer) throws CallStateException {
			if (FutureHandler.DEBUG.isEnabled()) {
				com.bea.wcp.sip.util.Debug.say("checkMessages: isTimer = " + isTimer);
			}
			// Test-and-set that returns early when another thread is already draining.
			if (isStartedProcessing()) {
				return;
			}
			if (isTimer) {
				// Timer-fired retries hand off to the work manager, so the lock attempt does not
				// run on the shared Timer thread.
				FutureHandler.this.workManager.schedule(this);
			} else {
				processMessages(false);
			}
		}

		private synchronized boolean isStartedProcessing() {
			if (this.processing) {
				return true;
			}
			this.processing = true;
			return false;
		}

		public void run() {
			try {
				processMessages(true);
			} catch (Throwable e) {
				EngineLogger.logErrorProcessingMessages(this.Id, e);
			}
		}

		private void processMessages(boolean isTimer) throws CallStateException {
			int delay = FutureHandler.INIT_DELAY;

			// With the defaults, the scheduled retry delays run 10, 20, 40, 80 ms and then stay at
			// 80, because doubling stops once the delay reaches 50. A non-timer attempt starts
			// again at 10.
			if ((isTimer) && (this.timerTask != null)) {
				delay = this.timerTask.delay;
				if (delay < FutureHandler.MAX_SLEEP_TIME) {
					delay *= 2;
				}
			}
			this.totalDelay += delay;
			// Any pending retry is cancelled because this attempt replaces it.
			if (this.timerTask != null) {
				this.timerTask.cancel();
				this.timerTask = null;
			}
			TaskQueue<T>.RetryTimerTask t = null;
			boolean drained = false;
			CallStateManager.LockResult lr = null;
			try {
				SipApplicationSessionImpl sasimpl = null;
				// Looks up the call state by id, or by key with the create flag. Any lock result
				// obtained is released in finally.
				if (this.isSasId) {
					ConcurrentUtils.LockResultSas lrSas = ConcurrentUtils.getCallStateBySasId(this.Id,
							FutureHandler.this.canaryCtx, 0);
					sasimpl = lrSas.getSasImpl();
					lr = lrSas.getLr();
					if (FutureHandler.DEBUG.isEnabled()) {
						if (lr != null) {
							com.bea.wcp.sip.util.Debug.say("get CallState lock with SAS-Id:" + this.Id);
						} else {
							com.bea.wcp.sip.util.Debug.say("can't get CallState lock with SAS-Id:" + this.Id);
						}
					}
				} else {
					ConcurrentUtils.LockResultSas lrSas = ConcurrentUtils.getCallStateByKey(this.Id, this.create,
							FutureHandler.this.canaryCtx, 0);
					sasimpl = lrSas.getSasImpl();
					lr = lrSas.getLr();
					if (FutureHandler.DEBUG.isEnabled()) {
						if (lr != null) {
							com.bea.wcp.sip.util.Debug.say("get CallState lock with key:" + this.Id);
						} else {
							com.bea.wcp.sip.util.Debug.say("can't get CallState lock with key:" + this.Id);
						}
					}
				}
				AbstractFutureImpl<T> future = null;

				// Drains until empty. When nextTask finds nothing, it also removes the queue and
				// clears processing.
				while ((future = nextTask()) != null) {
					if (sasimpl != null) {
						future.setSasId(sasimpl.getId());
						sasimpl.addTaskFuture(future.getName(), future);
						future.getStateNotifier().taskSubmitted(future, false);
						// Remaining time until the scheduled run, at least 1 ms. For example, a
						// future that was due 5 ms ago gets d = 1.
						long d = future.getScheduledTime() - System.currentTimeMillis();
						if (d <= 0L) {
							d = 1L;
						}
						// Starts a servlet timer on the session with that delay, carrying the name
						// under which the future was registered above.
						new ServletTimerImpl(sasimpl, d, false, future.getName());
					} else {
						future.reject("no SipApplication session found!");
					}
				}
				drained = true;
			} catch (LockTimeoutException e) {
				if (FutureHandler.DEBUG.isEnabled()) {
					com.bea.wcp.sip.util.Debug.say("processMessages: unable to lock call state:" + this.Id);
				}
				// On a lock timeout, the remaining futures stay queued and a retry is armed with
				// the current delay. It is scheduled only after the lock is released and
				// processing is cleared below.
				t = this.timerTask = new RetryTimerTask(delay);
			} catch (IllegalStateException e) {
				if (FutureHandler.DEBUG.isEnabled()) {
					com.bea.wcp.sip.util.Debug.say("error occurred while attempting to lock and get the call state");
					com.bea.wcp.sip.util.Debug.stackdump(e.getMessage());
				}
				// Any other lock failure rejects every queued future with the exception message.
				AbstractFutureImpl<T> future = null;
				while ((future = nextTask()) != null)
					future.reject(e.getMessage());
				drained = true;
			} finally {
				// After a timeout the queue was not drained, so processing is cleared here. This
				// lets a new add or the retry start a drain.
				if (!drained) {
					synchronized (this) {
						this.processing = false;
					}
				}
				if (lr != null) {
					lr.leave();
				}
			}
			if (t != null)
				t.schedule();
		}

		/**
		 * One-shot retry. The cancelled flag makes schedule and cancel idempotent, so a task
		 * cancelled before scheduling is never put on the timer.
		 */
		private class RetryTimerTask extends TimerTask {
			final int delay;
			boolean cancelled;

			RetryTimerTask(int delay) {
				this.delay = delay;
			}

			synchronized boolean schedule() {
				if (this.cancelled) {
					return false;
				}
				FutureHandler.this.timer.schedule(this, this.delay);
				return true;
			}

			public synchronized boolean cancel() {
				if (this.cancelled) {
					return false;
				}
				this.cancelled = true;
				return super.cancel();
			}

			public void run() {
				if (FutureHandler.DEBUG.isEnabled()) {
					com.bea.wcp.sip.util.Debug.say("RetryTimerTask: timer expired");
				}
				try {
					// Goes through checkMessages so the single-drainer check still applies. If
					// another thread is already draining, this retry does nothing.
					FutureHandler.TaskQueue.this.checkMessages(true);
				} catch (Throwable e) {
					EngineLogger.logErrorProcessingMessages(FutureHandler.TaskQueue.this.Id, e);
				}
			}
		}
	}
}
