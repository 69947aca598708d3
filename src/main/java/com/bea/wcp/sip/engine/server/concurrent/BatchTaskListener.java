package com.bea.wcp.sip.engine.server.concurrent;

import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

/**
 * Listener of Batch Task
 * 
 * @param <T>
 *            Result type of the task
 */
public interface BatchTaskListener<T> {
	/**
	 * Run task success
	 * 
	 * @param t
	 *            Result
	 */
	public void taskSuccess(final T t);

	/**
	 * Run task failed
	 * 
	 * @param e
	 *            Throw Exception
	 */
	public void taskFailed(final ExecutionException e);

	/**
	 * Task canceled
	 * 
	 * @param e
	 *            Throw Exception
	 */
	public void taskCanceled(final CancellationException e);
}
