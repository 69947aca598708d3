// Stand-in for the host server's managed executor (wlss.repackaged.weblogic.work.concurrent).
package wlss.repackaged.weblogic.work.concurrent;

import java.util.concurrent.AbstractExecutorService;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import javax.enterprise.concurrent.ManagedExecutorService;
import javax.naming.Context;

import wlss.repackaged.weblogic.work.concurrent.spi.ConcurrentManagedObjectBuilder;
import wlss.repackaged.weblogic.work.concurrent.spi.ContextHandle;
import wlss.repackaged.weblogic.work.concurrent.spi.ContextProvider;

/**
 * A managed executor on a java.util.concurrent pool of daemon threads: the submitter's context
 * is saved with each task and set up around it on the pool thread. Its life is the module's
 * (start/stop); the application may not shut it down.
 */
public class ManagedExecutorServiceImpl extends AbstractExecutorService
		implements ManagedExecutorService, ConcurrentManagedObject {
	protected ContextProvider contextSetupProcessor;
	protected final String name;
	private ExecutorService pool;

	public ManagedExecutorServiceImpl(ConcurrentManagedObjectBuilder builder) {
		this.contextSetupProcessor = builder.getContextProcessor();
		this.name = builder.getName();
	}

	public void execute(Runnable command) {
		final ContextHandle handle = contextSetupProcessor == null ? null : contextSetupProcessor.save(null);
		pool().execute(() -> {
			ContextHandle previous = handle == null ? null : contextSetupProcessor.setup(handle);
			try {
				command.run();
			} finally {
				if (handle != null) {
					contextSetupProcessor.reset(previous);
				}
			}
		});
	}

	private synchronized ExecutorService pool() {
		if (pool == null) {
			pool = Executors.newCachedThreadPool(r -> {
				Thread t = new Thread(r, "[" + name + "]");
				t.setDaemon(true);
				return t;
			});
		}
		return pool;
	}

	/** A view of this executor for one module/component; this server shares the one executor. */
	public ConcurrentManagedObject getJSR236Delegator(String module, String comp, ClassLoader classLoader,
			Context jndiContext) {
		return this;
	}

	public boolean start() {
		return true;
	}

	public synchronized boolean stop() {
		if (pool != null) {
			pool.shutdownNow();
			pool = null;
		}
		return true;
	}

	public void shutdown() {
		throw new IllegalStateException("The lifecycle of a managed executor is managed by the server");
	}

	public java.util.List<Runnable> shutdownNow() {
		throw new IllegalStateException("The lifecycle of a managed executor is managed by the server");
	}

	public boolean isShutdown() {
		throw new IllegalStateException("The lifecycle of a managed executor is managed by the server");
	}

	public boolean isTerminated() {
		throw new IllegalStateException("The lifecycle of a managed executor is managed by the server");
	}

	public boolean awaitTermination(long timeout, TimeUnit unit) {
		throw new IllegalStateException("The lifecycle of a managed executor is managed by the server");
	}
}
