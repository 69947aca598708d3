package com.bea.wcp.sip.engine.server.concurrent;

import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

/**
 * Counts the outcomes of a batch of tasks (invokeAll); invokeAll waits for every task.
 * The callers poll the futures themselves; this keeps the count.
 */
public class AllDoneListener<T> implements BatchTaskListener<T>, java.io.Serializable {
	private static final long serialVersionUID = 1L;

	private final int taskCount;
	private int succeeded;
	private int ended;

	public AllDoneListener(int taskCount) {
		this.taskCount = taskCount;
	}

	public synchronized void taskSuccess(final T t) {
		succeeded++;
		ended++;
	}

	public synchronized void taskFailed(final ExecutionException e) {
		ended++;
	}

	public synchronized void taskCanceled(final CancellationException e) {
		ended++;
	}

	public synchronized String toString() {
		return succeeded + " of " + taskCount + " tasks succeeded, " + ended + " ended";
	}
}
