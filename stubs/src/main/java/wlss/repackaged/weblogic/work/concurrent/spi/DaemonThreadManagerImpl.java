// Stand-in for the host server's concurrency SPI (wlss.repackaged.weblogic.work.concurrent.spi).
package wlss.repackaged.weblogic.work.concurrent.spi;

import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Daemon threads, at most limit alive at once (a non-positive limit means no limit).
 */
public class DaemonThreadManagerImpl implements DaemonThreadManager {
	private final int limit;
	private final String name;
	private final AtomicInteger running = new AtomicInteger();

	public DaemonThreadManagerImpl(int limit, String name) {
		this.limit = limit;
		this.name = name;
	}

	public Thread newThread(String threadName, Runnable r) {
		if (limit > 0 && running.incrementAndGet() > limit) {
			running.decrementAndGet();
			throw new RejectedExecutionException("More than " + limit + " threads of " + name);
		}
		Thread t = new Thread(() -> {
			try {
				r.run();
			} finally {
				if (limit > 0) {
					running.decrementAndGet();
				}
			}
		}, threadName);
		t.setDaemon(true);
		return t;
	}
}
