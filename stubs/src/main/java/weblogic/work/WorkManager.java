// Stand-in for the host server's work manager (weblogic.work).
package weblogic.work;

/**
 * A named pool that runs scheduled work on its own threads.
 */
public interface WorkManager {
	void schedule(Runnable work);

	/** Number of scheduled tasks not yet started. */
	int getQueueDepth();
}
