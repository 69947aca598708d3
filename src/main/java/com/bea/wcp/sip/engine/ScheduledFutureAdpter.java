/*
 * Adds the ScheduledFuture methods to the adapter. Each one takes the session's future and the
 * call-state lock through getFuture, casts the future to ScheduledFuture, delegates, and leaves
 * the lock in finally.
 */
package com.bea.wcp.sip.engine;

import com.bea.wcp.sip.engine.server.CallStateManager;
import com.bea.wcp.sip.engine.server.CanaryContext;
import com.bea.wcp.sip.engine.server.concurrent.future.ManagedScheduledFutureImpl;

import java.util.concurrent.Delayed;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

public class ScheduledFutureAdpter<V> extends FutureAdapter<V> implements
		ScheduledFuture<V> {

	public ScheduledFutureAdpter(ManagedScheduledFutureImpl<V> future,
			CanaryContext context) {
		super(future, context);
	}

	public ScheduledFutureAdpter() {
		super();
	}

	@Override
	public long getDelay(TimeUnit unit) {

		LockResultFuture lrf = getFuture();
		CallStateManager.LockResult lr = lrf.getLr();
		// The future stored under this name in the session is expected to be a ScheduledFuture.
		ScheduledFuture<V> f = (ScheduledFuture<V>) lrf.getFuture();

		try {

			return f.getDelay(unit);

		} finally {

			lr.leave();

		}

	}

	@Override
	public int compareTo(Delayed o) {

		LockResultFuture lrf = getFuture();
		CallStateManager.LockResult lr = lrf.getLr();
		ScheduledFuture<V> f = (ScheduledFuture<V>) lrf.getFuture();
		try {

			// The session's future is compared with o, not this adapter itself.
			return f.compareTo(o);

		} finally {

			lr.leave();

		}
	}

}
