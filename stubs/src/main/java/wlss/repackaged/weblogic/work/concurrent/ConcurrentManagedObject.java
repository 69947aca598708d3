// Stand-in for the host server's managed concurrency objects (wlss.repackaged.weblogic.work.concurrent).
package wlss.repackaged.weblogic.work.concurrent;

/**
 * A managed executor, scheduled executor, thread factory or context service, started and
 * stopped with its module.
 */
public interface ConcurrentManagedObject {
	boolean start();

	boolean stop();
}
