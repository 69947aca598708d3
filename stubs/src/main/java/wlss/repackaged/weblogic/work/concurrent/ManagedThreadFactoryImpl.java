// Stand-in for the host server's managed thread factory (wlss.repackaged.weblogic.work.concurrent).
package wlss.repackaged.weblogic.work.concurrent;

import java.util.concurrent.atomic.AtomicInteger;

import javax.enterprise.concurrent.ManagedThreadFactory;

import wlss.repackaged.weblogic.work.concurrent.spi.ConcurrentManagedObjectBuilder;
import wlss.repackaged.weblogic.work.concurrent.spi.ContextHandle;
import wlss.repackaged.weblogic.work.concurrent.spi.ContextProvider;
import wlss.repackaged.weblogic.work.concurrent.spi.DaemonThreadManager;

/**
 * Makes threads that run with the context of the thread that asked for them, set up when the
 * thread starts and reset when its work ends.
 */
public class ManagedThreadFactoryImpl implements ManagedThreadFactory, ConcurrentManagedObject {
	protected ContextProvider contextSetupProcessor;
	protected String appId;
	protected final String name;
	private final DaemonThreadManager threads;
	private final AtomicInteger count = new AtomicInteger();
	private volatile boolean stopped;

	public ManagedThreadFactoryImpl(ConcurrentManagedObjectBuilder builder) {
		this.contextSetupProcessor = builder.getContextProcessor();
		this.appId = builder.getAppId();
		this.name = builder.getName();
		this.threads = builder.getDaemonThreadManager();
	}

	/** A factory for another module or component that shares the delegate's threads. */
	public ManagedThreadFactoryImpl(ManagedThreadFactoryImpl delegate, String moduleId, String comp) {
		this.contextSetupProcessor = delegate.contextSetupProcessor;
		this.appId = delegate.appId;
		this.name = delegate.name;
		this.threads = delegate.threads;
	}

	public Thread newThread(Runnable r) {
		if (stopped) {
			throw new IllegalStateException("Managed thread factory " + name + " is stopped");
		}
		final ContextHandle handle = contextSetupProcessor == null ? null : contextSetupProcessor.save(null);
		Runnable body = () -> {
			ContextHandle previous = handle == null ? null : contextSetupProcessor.setup(handle);
			try {
				r.run();
			} finally {
				if (handle != null) {
					contextSetupProcessor.reset(previous);
				}
			}
		};
		String threadName = "[" + name + "-" + count.incrementAndGet() + "]";
		if (threads != null) {
			return threads.newThread(threadName, body);
		}
		Thread t = new Thread(body, threadName);
		t.setDaemon(true);
		return t;
	}

	public boolean start() {
		stopped = false;
		return true;
	}

	public boolean stop() {
		stopped = true;
		return true;
	}
}
