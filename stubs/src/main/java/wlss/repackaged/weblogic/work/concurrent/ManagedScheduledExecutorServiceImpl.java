// Stand-in for the host server's managed scheduled executor (wlss.repackaged.weblogic.work.concurrent).
package wlss.repackaged.weblogic.work.concurrent;

import java.util.Date;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Delayed;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import javax.enterprise.concurrent.LastExecution;
import javax.enterprise.concurrent.ManagedScheduledExecutorService;
import javax.enterprise.concurrent.Trigger;

import wlss.repackaged.weblogic.work.concurrent.spi.ConcurrentManagedObjectBuilder;
import wlss.repackaged.weblogic.work.concurrent.spi.ContextHandle;

/**
 * A managed scheduled executor on a java.util.concurrent scheduled pool of daemon threads; the
 * submitter's context is set up around every run.
 */
public class ManagedScheduledExecutorServiceImpl extends ManagedExecutorServiceImpl
		implements ManagedScheduledExecutorService {
	private ScheduledThreadPoolExecutor scheduler;

	public ManagedScheduledExecutorServiceImpl(ConcurrentManagedObjectBuilder builder) {
		super(builder);
	}

	private synchronized ScheduledThreadPoolExecutor scheduler() {
		if (scheduler == null) {
			scheduler = new ScheduledThreadPoolExecutor(2, r -> {
				Thread t = new Thread(r, "[" + name + "]");
				t.setDaemon(true);
				return t;
			});
		}
		return scheduler;
	}

	private <V> Callable<V> contextual(Callable<V> task) {
		final ContextHandle handle = contextSetupProcessor == null ? null : contextSetupProcessor.save(null);
		return () -> {
			ContextHandle previous = handle == null ? null : contextSetupProcessor.setup(handle);
			try {
				return task.call();
			} finally {
				if (handle != null) {
					contextSetupProcessor.reset(previous);
				}
			}
		};
	}

	private Runnable contextual(Runnable task) {
		Callable<Object> c = contextual(Executors.callable(task));
		return () -> {
			try {
				c.call();
			} catch (RuntimeException | Error e) {
				throw e;
			} catch (Exception e) {
				throw new IllegalStateException(e);
			}
		};
	}

	public ScheduledFuture<?> schedule(Runnable command, long delay, TimeUnit unit) {
		return scheduler().schedule(contextual(command), delay, unit);
	}

	public <V> ScheduledFuture<V> schedule(Callable<V> callable, long delay, TimeUnit unit) {
		return scheduler().schedule(contextual(callable), delay, unit);
	}

	public ScheduledFuture<?> scheduleAtFixedRate(Runnable command, long initialDelay, long period, TimeUnit unit) {
		return scheduler().scheduleAtFixedRate(contextual(command), initialDelay, period, unit);
	}

	public ScheduledFuture<?> scheduleWithFixedDelay(Runnable command, long initialDelay, long delay, TimeUnit unit) {
		return scheduler().scheduleWithFixedDelay(contextual(command), initialDelay, delay, unit);
	}

	public ScheduledFuture<?> schedule(Runnable command, Trigger trigger) {
		return schedule(Executors.callable(command), trigger);
	}

	public <V> ScheduledFuture<V> schedule(Callable<V> callable, Trigger trigger) {
		TriggerFuture<V> f = new TriggerFuture<V>(contextual(callable), trigger);
		f.next();
		return f;
	}

	public synchronized boolean stop() {
		if (scheduler != null) {
			scheduler.shutdownNow();
			scheduler = null;
		}
		return super.stop();
	}

	/**
	 * Runs the task at each time the trigger gives, until it gives null; the result is the last
	 * run's.
	 */
	private final class TriggerFuture<V> implements ScheduledFuture<V>, LastExecution {
		private final Callable<V> task;
		private final Trigger trigger;
		private final Date taskScheduled = new Date();
		private final CompletableFuture<V> done = new CompletableFuture<V>();
		private volatile ScheduledFuture<?> current;
		private Date scheduledStart, runStart, runEnd, nextStart;
		private V result;
		private boolean ran;

		TriggerFuture(Callable<V> task, Trigger trigger) {
			this.task = task;
			this.trigger = trigger;
		}

		synchronized void next() {
			Date next = trigger.getNextRunTime(ran ? this : null, taskScheduled);
			if (next == null) {
				done.complete(result);
				return;
			}
			nextStart = next;
			current = scheduler().schedule(this::runOnce, Math.max(0, next.getTime() - System.currentTimeMillis()),
					TimeUnit.MILLISECONDS);
		}

		private void runOnce() {
			if (done.isDone()) {
				return;
			}
			// A skipped run here only schedules the next one and leaves get() as it was, while the
			// Java EE Concurrency API says that once skipRun returns true, the future's get throws
			// SkippedException, with any unchecked exception from skipRun wrapped in one.
			if (!trigger.skipRun(ran ? this : null, nextStart)) {
				Date start = new Date();
				try {
					V r = task.call();
					synchronized (this) {
						scheduledStart = nextStart;
						runStart = start;
						runEnd = new Date();
						result = r;
						ran = true;
					}
				} catch (Throwable t) {
					done.completeExceptionally(t);
					return;
				}
			}
			next();
		}

		/**
		 * Always null in this stub, whereas the Java EE Concurrency API gives the name set in the
		 * task's ManagedTask.IDENTITY_NAME execution property.
		 */
		public String getIdentityName() {
			return null;
		}

		public Object getResult() {
			return result;
		}

		public Date getScheduledStart() {
			return scheduledStart;
		}

		public Date getRunStart() {
			return runStart;
		}

		public Date getRunEnd() {
			return runEnd;
		}

		public long getDelay(TimeUnit unit) {
			ScheduledFuture<?> c = current;
			return c == null ? 0 : c.getDelay(unit);
		}

		public int compareTo(Delayed o) {
			return Long.compare(getDelay(TimeUnit.MILLISECONDS), o.getDelay(TimeUnit.MILLISECONDS));
		}

		public boolean cancel(boolean mayInterruptIfRunning) {
			boolean cancelled = done.cancel(mayInterruptIfRunning);
			ScheduledFuture<?> c = current;
			if (c != null) {
				c.cancel(mayInterruptIfRunning);
			}
			return cancelled;
		}

		public boolean isCancelled() {
			return done.isCancelled();
		}

		public boolean isDone() {
			return done.isDone();
		}

		public V get() throws InterruptedException, ExecutionException {
			return done.get();
		}

		public V get(long timeout, TimeUnit unit) throws InterruptedException, ExecutionException, TimeoutException {
			return done.get(timeout, unit);
		}
	}
}
