package com.bea.wcp.sip.engine.server.concurrent.future;

import com.bea.wcp.sip.engine.server.concurrent.TaskStateNotifier;
import com.bea.wcp.sip.engine.server.concurrent.TaskWrapper;
import com.bea.wcp.sip.engine.server.concurrent.utils.LogUtils;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.Date;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import javax.enterprise.concurrent.AbortedException;
import javax.enterprise.concurrent.SkippedException;
import javax.enterprise.concurrent.Trigger;

/**
 * Implementation of a managed scheduled trigger future.
 * 
 */
public class ManagedTriggerFutureImpl<V> extends ManagedScheduledFutureImpl<V> {
	/** the trigger */
	private Trigger trigger;

	/** the last execution */
	private volatile LastExecutionImpl lastExec;

	/** the schedule start time */
	private Date scheduleStart = new Date();

	/** the flag to skip for overload */
	private volatile boolean skipForOverload = false;

	/**
	 * default constructor for externalization
	 */
	public ManagedTriggerFutureImpl() {
	}

	/**
	 * Constructor
	 * 
	 * @param task
	 *            the task to run
	 * @param stateNotifier
	 *            the task state notifier
	 * @param firstTime
	 *            the first time to run
	 * @param trigger
	 *            the trigger
	 */
	public ManagedTriggerFutureImpl(TaskWrapper<V> task,
			TaskStateNotifier<V> stateNotifier, long firstTime, Trigger trigger) {

		// firstTime becomes nextRunTime; -1 from then on means the schedule has ended.
		super(task, stateNotifier, firstTime);
		this.trigger = trigger;
		lastExec = null;
	}

	/**
	 * {@inheritDoc}
	 */
	protected LockStrategy createLockMethod() {
		// get waits for the end of the current run rather than a one-time completion, since the
		// task repeats.
		return new TriggerFutureLockStrategy(this);
	}

	/**
	 * {@inheritDoc}
	 */
	protected V doGet() throws ExecutionException {
		// check state
		TaskState curState = state.get();
		// This does not wait or check for completion; it returns the latest run's result or error.
		switch (curState) {
		case CANCELING:
		case CANCELED:
			throw getCancelationException();
		default:
			if (execErr != null) {
				throw execErr;
			}
			return getResult();
		}
	}

	/**
	 * {@inheritDoc}
	 */
	protected boolean onStarting() {
		if (!super.onStarting()) {
			return false;
		}

		// set the last execution
		lastExec = new LastExecutionImpl(task.getTaskName(), new Date(
				nextRunTime));
		lastExec.setRunStart(new Date());

		return true;
	}

	/**
	 * callback when task done
	 * 
	 * @param result
	 *            execution result
	 * @param exception
	 *            execution exception
	 * @param skipped
	 *            whether or not the run was skipped
	 * @return false if the task has been canceled, true otherwise
	 */
	private boolean afterTaskDone(ExecutionException exception, V result,
			boolean skipped) {

		// Skipped runs leave lastExec unchanged, so it may still be null if the first run is
		// skipped.
		if (!skipped) {
			lastExec.setResult(result);
			lastExec.setRunEnd(new Date());
		}

		// The loop retries when the state changed concurrently, for example when a cancel arrives
		// during a run.
		for (;;) {
			// check state
			TaskState curState = state.get();

			switch (curState) {
			case CANCELING:
				if (!state.compareAndSet(curState, TaskState.CANCELED)) {
					continue;
				}

				LogUtils.logStateTransition(task.getTaskName(), curState,
						TaskState.CANCELED, debugLogger);

				// A cancel that arrives during a run ends the whole schedule.
				nextRunTime = -1;
				return false;

			case RUNNING:
			case SCHEDULED:
				// compute the next run time
				try {
					// An ended schedule stays ended. If the trigger returns null, getTime throws
					// and the catch sets -1, so null ends the schedule.
					if (nextRunTime != -1) {
						nextRunTime = trigger.getNextRunTime(lastExec,
								scheduleStart).getTime();
					}
				} catch (Throwable ex) {
					nextRunTime = -1;
				}

				// set state
				TaskState newState;
				// Only the final run decides SUCCESS or FAILED. A failed run with a next time goes
				// back to SCHEDULED.
				if (nextRunTime == -1) {
					if (exception == null) {
						newState = TaskState.SUCCESS;
					} else {
						newState = TaskState.FAILED;
					}
				} else {
					newState = TaskState.SCHEDULED;
				}
				if (!state.compareAndSet(curState, newState)) {
					continue;
				}

				LogUtils.logStateTransition(task.getTaskName(), curState,
						newState, debugLogger);

				// release the latch
				releaseLatch();

				if (exception == null) {
					// notify
					getStateNotifier().taskSuccess(this, result);
				} else {
					if (!skipped) {
						getStateNotifier().taskFailed(this, exception);
					} else {
						getStateNotifier().taskSkipped(this, exception);
					}
				}

				return true;

			default:
				LogUtils.logWrongTaskState(task.getTaskName(), curState,
						debugLogger);
				return true;
			}
		}
	}

	/**
	 * {@inheritDoc}
	 */
	protected boolean onFail(ExecutionException exception) {
		return afterTaskDone(exception, null, false);
	}

	/**
	 * {@inheritDoc}
	 */
	protected boolean onSuccess(V result) {
		return afterTaskDone(null, result, false);
	}

	/**
	 * {@inheritDoc}
	 */
	public void reject(String reason) {
		// This only flags the rejection; the next run() completes as skipped with this
		// AbortedException instead of running the task.
		skipForOverload = true;
		execErr = new AbortedException(reason);
	}

	/**
	 * {@inheritDoc}
	 */
	public void run() {

		if (nextRunTime == -1) {
			return; // no further run scheduled
		}

		boolean skip = false;
		try {
			skip = trigger.skipRun(lastExec, new Date(nextRunTime));
		} catch (Throwable ex) {
			// A trigger that throws from skipRun is treated as asking to skip.
			skip = true;
		}

		// if the trigger skips the run, complete it with a skipped exception
		if (skip) {
			// A trigger skip takes precedence, and the overload flag is cleared so an earlier
			// rejection does not carry into a later run.
			skipForOverload = false;
			execErr = new SkippedException();
			afterTaskDone(execErr, null, true);
			return;
		}

		// if we determine to skip the run for overload reasons, complete it
		// as skipped. Reject would have been already called and execErr set
		// with AbortedException.
		if (skipForOverload) {
			afterTaskDone(execErr, null, true);
			skipForOverload = false;
			return;
		}

		doRun(true);

	}

	/**
	 * {@inheritDoc}
	 */
	public void writeExternal(ObjectOutput out) throws IOException {
		// Write order must match readExternal.
		super.writeExternal(out);
		out.writeObject(trigger);
		out.writeObject(lastExec);
		out.writeObject(scheduleStart);
	}

	/**
	 * {@inheritDoc}
	 */
	public void readExternal(ObjectInput in) throws IOException,
			ClassNotFoundException {
		super.readExternal(in);
		trigger = (Trigger) in.readObject();
		lastExec = (LastExecutionImpl) in.readObject();
		scheduleStart = (Date) in.readObject();
		((TriggerFutureLockStrategy) latch).setFuture(this);
	}

	/**
	 * This lock is for the trigger. Waiters are signalled on every release, as
	 * the future may run many times.
	 * 
	 */
	static class TriggerFutureLockStrategy implements LockStrategy,
			Externalizable {

		/** the lock is for all synchronization */
		private Lock lock = new ReentrantLock();

		/** the condition for a finished run */
		private Condition runDone = lock.newCondition();

		/** the transient future implementation */
		private transient AbstractFutureImpl<?> triggerFuture;

		/**
		 * default constructor for externalization
		 */
		public TriggerFutureLockStrategy() {
		}

		/**
		 * Constructor
		 * 
		 * @param triggerFuture
		 *            the future guarded by this lock
		 */
		public TriggerFutureLockStrategy(AbstractFutureImpl<?> triggerFuture) {
			this.triggerFuture = triggerFuture;
		}

		public void setFuture(AbstractFutureImpl<?> triggerFuture) {
			this.triggerFuture = triggerFuture;
		}

		/**
		 * {@inheritDoc}
		 */
		public boolean tryAcquire(long timeout, TimeUnit unit)
				throws InterruptedException {

			// if we are called from the task thread of the same future,
			// do nothing
			if (triggerFuture.isInTaskThread()) {
				// A get from the task's own thread would otherwise wait for its own run to finish
				// and never return.
				return true;
			}

			try {
				// acquire lock
				lock.lock();
				// if future is done, no need to wait; checked under the lock, so the last run's
				// release cannot fall between this check and the await
				if (triggerFuture.nextRunTime == -1) {
					return true;
				}
				// Returns false when the timeout passes without a release.
				return runDone.await(timeout, unit);

			} finally {
				lock.unlock();
			}
		}

		/**
		 * {@inheritDoc}
		 */
		public void release() {
			try {
				// acquire lock
				lock.lock();
				// signalAll wakes every waiter at the end of each run, since the future runs many
				// times.
				runDone.signalAll();

			} finally {
				lock.unlock();
			}
		}

		/**
		 * {@inheritDoc}
		 */
		public void acquire() throws InterruptedException {

			// if we are called from the task thread of the same future,
			// do nothing
			if (triggerFuture.isInTaskThread()) {
				return;
			}

			try {
				// acquire lock
				lock.lock();
				// if future is done, no need to wait; checked under the lock, as in tryAcquire
				if (triggerFuture.nextRunTime == -1) {
					return;
				}
				runDone.await();

			} finally {
				lock.unlock();
			}
		}

		/**
		 * {@inheritDoc}
		 */
		public void writeExternal(ObjectOutput out) throws IOException {
			// ReentrantLock is Serializable and is restored unlocked.
			out.writeObject(lock);
		}

		/**
		 * {@inheritDoc}
		 */
		public void readExternal(ObjectInput in) throws IOException,
				ClassNotFoundException {
			lock = (ReentrantLock) in.readObject();
			// Condition is not serialized, so it is rebuilt from the restored lock.
			runDone = lock.newCondition();
		}
	}
}
