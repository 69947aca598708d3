// Stand-in for the host server's concurrency SPI (wlss.repackaged.weblogic.work.concurrent.spi).
package wlss.repackaged.weblogic.work.concurrent.spi;

/**
 * Creates the threads of a managed thread factory, up to a limit of live ones.
 */
public interface DaemonThreadManager {
	Thread newThread(String name, Runnable r);
}
