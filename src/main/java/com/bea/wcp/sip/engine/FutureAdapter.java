/*
 * Wraps a future that is stored inside a SIP application session, so that every call reaches it
 * through that session's locked call state. Each Future method first calls getFuture. getFuture
 * waits until the wrapped implementation reports a session ID, locks the call state by that ID,
 * and looks up the session's future by name. It returns that future paired with a lock result,
 * which the caller must leave in a finally block. Both get methods poll: under the lock they run
 * the future in the current application session and return if it is done; otherwise they release
 * the lock and sleep INIT_DELAY ms before retrying. Only the session ID, the future name and the
 * context are externalized, and impl is transient.
 */
package com.bea.wcp.sip.engine;

import com.bea.wcp.sip.engine.server.CallStateManager;
import com.bea.wcp.sip.engine.server.CanaryContext;
import com.bea.wcp.sip.engine.server.LockTimeoutException;
import com.bea.wcp.sip.engine.server.SipApplicationSessionImpl;
import com.bea.wcp.sip.engine.server.SipService;
import com.bea.wcp.sip.engine.server.concurrent.future.AbstractFutureImpl;
import com.bea.wcp.sip.engine.server.concurrent.utils.ConcurrentUtils;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * The protocol adapter class of a <code>java.util.concurrent.Future</code>.
 * 
 * @param <V>
 *            the result type returned by this Future's <code>get</code> method
 */
public class FutureAdapter<V> implements Future<V>, Externalizable {
	/** The retry delay when not directly ready to get. */
	private static final int INIT_DELAY = Integer.getInteger(
			"wlss.replication.retry.delay", 10);

	/** The Future */
	private transient AbstractFutureImpl<V> impl;

	/** The SipApplicationSession ID */
	private String appSessionId = null;

	/** The Future name */
	private String futureName = null;

	/** The context */
	private CanaryContext context;

	/**
	 * Constructor.
	 * 
	 * @param future
	 *            the future
	 * @param context
	 *            the context
	 */
	public FutureAdapter(AbstractFutureImpl<V> future, CanaryContext context) {
		this.impl = future;
		this.futureName = future.getName();
		// The ID may still be null at this point; getSasId later polls impl until it is set.
		this.appSessionId = impl.getAppSessionId();
		this.context = context;
	}

	/**
	 * For deserialization.
	 */
	public FutureAdapter() {
		// for externalization
	}

	/**
	 * {@inheritDoc}
	 */
	public boolean cancel(boolean mayInterruptIfRunning) {

		LockResultFuture lrf = getFuture();
		CallStateManager.LockResult lr = lrf.getLr();
		Future<V> f = lrf.getFuture();

		try {

			return f.cancel(mayInterruptIfRunning);

		} finally {

			// Leaving the lock in finally unlocks the call state even when the delegated call
			// throws; the other delegating methods follow the same pattern.
			lr.leave();

		}

	}

	/**
	 * {@inheritDoc}
	 */
	public boolean isCancelled() {

		LockResultFuture lrf = getFuture();
		CallStateManager.LockResult lr = lrf.getLr();
		Future<V> f = lrf.getFuture();

		try {

			return f.isCancelled();

		} finally {

			lr.leave();

		}

	}

	/**
	 * {@inheritDoc}
	 */
	public boolean isDone() {

		LockResultFuture lrf = getFuture();
		CallStateManager.LockResult lr = lrf.getLr();
		Future<V> f = lrf.getFuture();

		try {

			return f.isDone();

		} finally {

			lr.leave();

		}

	}

	/**
	 * {@inheritDoc}
	 */
	public V get() throws InterruptedException, ExecutionException {

		// Each pass takes and releases the call-state lock, so the session is not held locked
		// between polls.
		while (true) {

			LockResultFuture lrf = getFuture();
			CallStateManager.LockResult lr = lrf.getLr();
			Future<V> f = lrf.getFuture();

			try {

				// run in call state context
				ConcurrentUtils.runInCurrentApplicationSession(f);

				if (f.isDone()) {
					// get is only called once isDone is true, so it returns without waiting while
					// the call-state lock is held.
					return f.get();
				}

			} finally {

				lr.leave();

			}

			try {

				// INIT_DELAY comes from the system property wlss.replication.retry.delay and
				// defaults to 10 ms.
				Thread.sleep(INIT_DELAY);

			} catch (InterruptedException e) {

				throw new IllegalStateException(
						"Interrupted while waiting to get Future result");

			}

		}

	}

	/**
	 * {@inheritDoc}
	 */
	public V get(long timeout, TimeUnit unit) throws InterruptedException,
			ExecutionException, TimeoutException {

		// A negative timeout counts as 0, which still allows one attempt before the
		// TimeoutException. For example, 2 SECONDS gives 2000 ms.
		long millsTime = unit.toMillis(timeout < 0 ? 0 : timeout);
		long startTime = System.currentTimeMillis();
		while (true) {

			LockResultFuture lrf = getFuture();
			CallStateManager.LockResult lr = lrf.getLr();
			Future<V> f = lrf.getFuture();

			try {

				// run in call state context
				ConcurrentUtils.runInCurrentApplicationSession(f);

				if (f.isDone()) {
					return f.get();
				}

			} finally {

				lr.leave();

			}

			// Elapsed time is checked only after an attempt, so the real wait can exceed the
			// timeout by up to one sleep plus the lock time.
			if ((System.currentTimeMillis() - startTime) >= millsTime) {
				throw new TimeoutException();
			}

			try {

				Thread.sleep(INIT_DELAY);

			} catch (InterruptedException e) {

				throw new IllegalStateException(
						"Interrupted while waiting to get Future result");

			}

		}

	}

	/**
	 * Returns the future.
	 * 
	 * @return the future
	 */
	protected LockResultFuture getFuture() {

		// wait for the SipApplicationSession ID
		this.getSasId();

		// lock the call state
		int maxWait = SipService.getService().getSipServer()
				.getCallStateManager().getMaxWait();
		ConcurrentUtils.LockResultSas lrSas;
		try {
			// maxWait bounds the lock attempt, and a LockTimeoutException is rethrown unchecked
			// with the wait in the message.
			lrSas = ConcurrentUtils.getCallStateBySasId(this.appSessionId,
					this.context, maxWait);

		} catch (LockTimeoutException e) {
			throw new IllegalStateException(
					"Could not lock call state even after waiting for more than "
							+ maxWait + " ms", e);
		}

		// A null result means no lock was obtained, so there is nothing to leave.
		if (lrSas == null) {
			throw new IllegalStateException(
					"Could not lock call state for SipApplicationSession:"
							+ appSessionId);
		}

		CallStateManager.LockResult lr = lrSas.getLr();

		SipApplicationSessionImpl sasimpl = lrSas.getSasImpl();
		if (sasimpl != null) {

			Future f = sasimpl.getTaskFuture(this.futureName);
			if (f == null) {
				// The lock is left before throwing, because the caller never receives the lock
				// result.
				lr.leave();
				throw new IllegalStateException(
						"can't found the future in SipApplicationSession:"
								+ appSessionId);
			}
			// From here on, leaving the lock is the caller's responsibility.
			return new LockResultFuture(lr, f);
		} else {
			lr.leave();
			throw new IllegalStateException(
					"can't found the SipApplicationSession:" + appSessionId);
		}
	}

	/**
	 * Returns the SipApplicationSession ID.
	 * 
	 * @return the SipApplicationSession ID
	 */
	private String getSasId() {

		// The ID wait is twice the call-state max wait; for example, a max wait of 5000 ms allows
		// 10000 ms.
		int maxWait = SipService.getService().getSipServer()
				.getCallStateManager().getMaxWait() * 2;
		long endTime = System.currentTimeMillis() + maxWait;
		// The loop is skipped when the ID is already known from the constructor or from
		// readExternal.
		while (appSessionId == null) {

			appSessionId = impl.getAppSessionId();
			if (appSessionId == null) {
				// A future that finished without an ID will never get one, so this fails at once
				// instead of waiting out the deadline.
				if (impl.isDone()) {
					throw new IllegalStateException(
							"the Future add into Sip Application Session failed");
				}

				if (System.currentTimeMillis() >= endTime) {
					throw new IllegalStateException(
							"Could not get application session id even after waiting for more than "
									+ maxWait + " ms");
				}

				try {

					Thread.sleep(INIT_DELAY);

				} catch (InterruptedException e) {

					throw new IllegalStateException(
							"Interrupted while waiting to get application session id");

				}
			}

		}

		return appSessionId;

	}

	/**
	 * Returns the hash code.
	 * 
	 * @return the hash code
	 */
	@Override
	public int hashCode() {
		// The session ID is mixed in only when known, so the hash changes once getSasId fills in
		// appSessionId.
		int result = futureName.hashCode();
		if (appSessionId != null) {
			result = 29 * result + appSessionId.hashCode();
		}
		return result;
	}

	/**
	 * Returns the Future.
	 * 
	 * @return the Future
	 */
	public AbstractFutureImpl<V> getImpl() {
		return impl;
	}

	/**
	 * {@inheritDoc}
	 */
	public void writeExternal(final ObjectOutput out) throws IOException {
		// The write order (ID, name, context) must match the read order in readExternal.
		out.writeUTF(appSessionId);
		out.writeUTF(futureName);

		AdapterUtils.writeCanaryContext(this.context, out);

	}

	/**
	 * {@inheritDoc}
	 */
	public void readExternal(final ObjectInput in) throws IOException,
			ClassNotFoundException {
		appSessionId = in.readUTF();
		futureName = in.readUTF();
		context = AdapterUtils.readCanaryContext(in);

	}

	/**
	 * inner class is for the lockResult and the future.
	 * 
	 */
	public static final class LockResultFuture {

		/** lockresult */
		private CallStateManager.LockResult lr = null;

		/** the future */
		private Future future = null;

		/**
		 * Constructor.
		 * 
		 * @param lr
		 *            the lock result
		 * @param future
		 *            the future
		 */
		LockResultFuture(CallStateManager.LockResult lr, Future future) {
			// The receiver must call leave on lr once it is finished with future.
			this.lr = lr;
			this.future = future;
		}

		/**
		 * Returns the lock result.
		 * 
		 * @return the lock result
		 */
		public CallStateManager.LockResult getLr() {
			return lr;
		}

		/**
		 * Returns the future.
		 * 
		 * @return the future
		 */
		public Future getFuture() {
			return future;
		}
	}

}
