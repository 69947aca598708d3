package com.bea.wcp.sip.engine.server.concurrent.future;

import java.util.concurrent.TimeUnit;

/**
 * 
 * This interface can be used to specify different locking strategies for
 * different kind of futures.
 */
public interface LockStrategy {

	/**
	 * Try to acquire the future. Each future should have one lock strategy that
	 * decides the conditions to acquire the future.
	 * <p>
	 * The implementation may choose to ignore the call (and return true
	 * immediately) provided future is in the execution thread context.
	 * <p>
	 * If this methods returns true, then release method is guaranteed to be
	 * called, regardless of any other exceptions thrown by the caller.
	 * 
	 * @param timeout
	 *            time to wait for lock
	 * @param unit
	 *            time unit
	 * @return true if lock is acquired
	 * @throws InterruptedException
	 *             if the current thread is interrupted while acquiring the lock
	 *             (and interruption of lock acquisition is supported)
	 */
	public boolean tryAcquire(long timeout, TimeUnit unit)
			throws InterruptedException;

	/**
	 * Acquire the future. Each future should have one lock strategy that
	 * decides the conditions to acquire the future.
	 * <p>
	 * The implementation may choose to ignore the call if provided future is in
	 * the execution thread context.
	 * 
	 * 
	 * @throws InterruptedException
	 *             if the current thread is interrupted while acquiring the lock
	 *             (and interruption of lock acquisition is supported)
	 */
	public void acquire() throws InterruptedException;

	/**
	 * Release conditions used by acquire and tryAcquire methods of this lock
	 * strategy.
	 */
	public void release();

}
