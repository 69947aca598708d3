/*
 * Runs SIP application tasks through the server's message handler rather than a plain thread pool.
 * Each submitted task is wrapped in a TaskWrapper together with the context setup processor and
 * the canary context. scheduleWork then pairs it with a TaskStateNotifier and a
 * ManagedSipFutureImpl and hands that future to the message handler under the wrapper's call state
 * id. Callers get back a ManagedSipFutureAdapter. Batch calls go through submitBatchTask, which
 * schedules every task with one shared listener sized to the task count; invokeAll then blocks on
 * each future, while invokeAny polls them.
 */
package com.bea.wcp.sip.engine.server.concurrent;

import com.bea.wcp.sip.engine.ManagedSipFutureAdapter;
import com.bea.wcp.sip.engine.server.CanaryContext;
import com.bea.wcp.sip.engine.server.MessageHandler;
import com.bea.wcp.sip.engine.server.SipService;
import com.bea.wcp.sip.engine.server.concurrent.future.ManagedSipFutureImpl;
import com.bea.wcp.sip.engine.server.concurrent.utils.LogUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import javax.enterprise.concurrent.ManagedExecutorService;

import weblogic.utils.Debug;
import weblogic.utils.DebugCategory;

import wlss.repackaged.weblogic.work.concurrent.ManagedExecutorServiceImpl;
import wlss.repackaged.weblogic.work.concurrent.spi.ConcurrentManagedObjectBuilder;

public class ManagedSipExecutorServiceImpl extends ManagedExecutorServiceImpl
		implements ManagedExecutorService {

	private static final DebugCategory DEBUG = Debug.getCategory("wlss.concurrent");

	/**
	 * Canary context given to every TaskWrapper this service creates; set once in the constructor.
	 */
	protected CanaryContext cc = null;
	/**
	 * Class loader taken from the canary context at construction.
	 */
	protected ClassLoader cntxtClassloader;

	public ManagedSipExecutorServiceImpl( CanaryContext canaryCtx, ConcurrentManagedObjectBuilder builder) {
		super(builder);
		// canaryCtx is dereferenced here, so a null context fails construction with a
		// NullPointerException.
		this.cntxtClassloader = canaryCtx.getClassLoader();
		this.cc = canaryCtx;
	}

	public <T> Future<T> submit(Callable<T> task) {
		// Single submissions pass a null batch listener; only submitBatchTask supplies one.
		return scheduleWork(new TaskWrapper<T>(task, this.contextSetupProcessor,cc),null);
	}

	public <T> Future<T> submit(Runnable run, T result) {
		return scheduleWork(
				new TaskWrapper<T>(run, result, this.contextSetupProcessor, cc),
				null);
	}

	public Future<?> submit(Runnable run) {
		return scheduleWork(new TaskWrapper<Object>(run, null, this.contextSetupProcessor,
				cc), null);
	}

	public <T> List<Future<T>> invokeAll(Collection<? extends Callable<T>> tasks) throws InterruptedException {
		// The listener is sized to the number of tasks, and the same instance is shared by every
		// future in the batch.
		AllDoneListener<T> taskListener = new AllDoneListener<T>(tasks.size());
		List<Future<T>> results = submitBatchTask(tasks, taskListener);
		for (Future<T> f : results) {
			try {
				// Waits for each task in submission order; an ExecutionException is swallowed so
				// that a failed task still comes back as a done future in the list.
				f.get();
			} catch (ExecutionException e) {
			}
		}

		return results;
	}


	/**
	 * The timeout is applied to each get in turn. An ExecutionException does not end the wait and
	 * cancels nothing; a TimeoutException cancels every future, and cancel leaves already finished ones
	 * unchanged.
	 */
	public <T> List<Future<T>> invokeAll(Collection<? extends Callable<T>> tasks, long timeout, TimeUnit unit) throws InterruptedException {
		AllDoneListener<T> taskListener = new AllDoneListener<T>(tasks.size());
		List<Future<T>> results = submitBatchTask(tasks, taskListener);
		try {
		    for (Future<T> f : results) {
		      try {
			    f.get(timeout, unit);
		      } catch (ExecutionException e) {
		      }
		    } 
		} catch (TimeoutException e) {
			// cancel all tasks
		    for (Future<T> f : results) {
		    	f.cancel(true);
		    }
		}
		return results;
	}


	/**
	 * Polls each future with a zero wait until one completes successfully and returns its result;
	 * if every task failed, the last ExecutionException seen is thrown. The finally cancels all futures on every exit,
	 * so the remaining tasks are always cancelled.
	 */
	public <T> T invokeAny(Collection<? extends Callable<T>> tasks) throws InterruptedException, ExecutionException {
		List<Future<T>> results = new ArrayList<Future<T>>();
		try {
			AnyDoneListener<T> taskListener = new AnyDoneListener<T>(tasks.size());
			results = submitBatchTask(tasks, taskListener);
			while (true) {
				int failed = 0;
				ExecutionException failure = null;
				for (Future<T> f : results) {
					try {
						// A zero-wait get returns at once: a TimeoutException means the task is
						// still running, so it is skipped on this pass.
						f.get(0, TimeUnit.SECONDS);
					} catch (TimeoutException e) {
						continue;
					} catch (ExecutionException e) {
						failed++;
						failure = e;
						continue;
					}
					// Reached only when the zero-wait get returned normally, so the future is done
					// and get returns its value without blocking.
					if(f.isDone()) {
						return f.get();
					}
				}
				// The failure count restarts on every pass. Example: with three tasks that all
				// threw, failed reaches 3 and the last exception is thrown; if one is still
				// running, failed stays below 3 and the loop polls again.
				if (failed == results.size()) {
					throw failure;
				}
			}
		} finally {
			// cancel all tasks
		    for (Future<T> future : results) {
		    	future.cancel(true);
		    }
		}
	}


	public <T> T invokeAny(Collection<? extends Callable<T>> tasks, long timeout, TimeUnit unit) throws InterruptedException, ExecutionException, TimeoutException {
		List<Future<T>> results = new ArrayList<Future<T>>();
		try {
			AnyDoneListener<T> taskListener = new AnyDoneListener<T>(tasks.size());
			results = submitBatchTask(tasks, taskListener);
		    // A negative timeout is clamped to zero; for example, a timeout of 2 in SECONDS gives
		    // a budget of 2000 ms.
		    long millsTime = unit.toMillis(timeout<0?0:timeout);
		    long startTime = System.currentTimeMillis();
			// Even with a zero budget, a polling pass normally still runs, because an elapsed time
			// of 0 satisfies the condition.
			while (System.currentTimeMillis()-startTime <= millsTime) {
				int failed = 0;
				ExecutionException failure = null;
				for (Future<T> f : results) {
					try {
						f.get(0, TimeUnit.SECONDS);
					} catch (TimeoutException e) {
						continue;
					} catch (ExecutionException e) {
						failed++;
						failure = e;
						continue;
					}
					if(f.isDone()) {
						return f.get();
					}
				}
				if (failed == results.size()) {
					throw failure;
				}
			}
			// The budget ran out before any task succeeded and before every task had failed.
			throw new TimeoutException();
		} finally {
			// cancel all tasks
			for (Future<T> future : results) {
				future.cancel(true);
			}
		}
	}


	public void execute(Runnable command) {
		// The future returned by submit is dropped, so execute gives no handle on the task.
		submit(command);
	}

	
	private <T> Future<T> scheduleWork(TaskWrapper<T> taskWrapper, final BatchTaskListener<T> internalTaskListener) {
		if (DEBUG.isEnabled())	com.bea.wcp.sip.util.Debug.say("Submit task " + taskWrapper + " for CallState " + taskWrapper.getCallStateId());
		TaskStateNotifier<T> stateNotifier = new TaskStateNotifier<T>(this,
				taskWrapper, internalTaskListener);
		ManagedSipFutureImpl<T> future = new ManagedSipFutureImpl<T>(
				taskWrapper, stateNotifier);
		MessageHandler mh = SipService.getService().getSipServer()
				.getMessageHandler();
		// The future is handed to the message handler keyed by the task's call state id; this is
		// how the work is actually dispatched.
		mh
				.receiveTask(taskWrapper.getCallStateId(), future);
		return new ManagedSipFutureAdapter<T>(future);
	}
	
	
	private <T> List<Future<T>> submitBatchTask(Collection<? extends Callable<T>> tasks, BatchTaskListener<T> batchTaskListener) {
		// An empty collection is rejected before anything is scheduled. This also keeps invokeAny
		// from treating zero failures out of zero tasks as total failure.
		if(tasks.isEmpty()) {
			throw new IllegalArgumentException(LogUtils.getMessageEmptyTaskList());
		}
		// create task wrapper
		List<TaskWrapper<T>> taskWrappers = new ArrayList<TaskWrapper<T>>();
		// All wrappers are built before any is scheduled, so a failure while wrapping leaves
		// nothing submitted.
		for(Callable<T> c : tasks) {
			taskWrappers.add(new TaskWrapper<T>(c, this.contextSetupProcessor,cc));
		}
		// submit all the tasks
		List<Future<T>> results = new ArrayList<Future<T>>();
		for(TaskWrapper<T> taskWrapper : taskWrappers) {
			results.add(scheduleWork(taskWrapper, batchTaskListener));
		}
		return results;
	}

	/**
	 * The lifecycle hooks report success without doing any work.
	 */
	public boolean start() {
		return true;
	}

	public boolean stop() {
		return true;
	}

}
