// Stand-in for the host server's work area (weblogic.workarea.spi).
package weblogic.workarea.spi;

import java.util.Map;

/**
 * Work contexts of a thread: the thread's interceptor moves them; a copy holds a snapshot.
 */
public interface WorkContextMapInterceptor {
	/** A snapshot of this thread's propagated work contexts. */
	WorkContextMapInterceptor copyThreadContexts(int propagationMode);

	/** Takes this thread's work contexts off the thread and returns them. */
	WorkContextMapInterceptor suspendThreadContexts();

	/** Puts a copy of the given contexts on this thread. */
	void restoreThreadContexts(WorkContextMapInterceptor contexts);

	/** Puts the given (suspended) contexts back on this thread. */
	void resumeThreadContexts(WorkContextMapInterceptor contexts);

	Map<String, Object> getContexts();
}
