// Stand-in for the host server's concurrency SPI (wlss.repackaged.weblogic.work.concurrent.spi).
package wlss.repackaged.weblogic.work.concurrent.spi;

import java.io.Serializable;
import java.util.Map;

/**
 * Saves one kind of thread context on the submitting thread, sets it up around a task on the
 * running thread and resets it afterwards.
 */
public interface ContextProvider extends Serializable {
	/** Bit of getConcurrentObjectType for each kind of managed object. */
	int CONTEXT_SERVICE = 1;
	int MANAGED_THREAD_FACTORY = 2;
	int MANAGED_EXECUTOR_SERVICE = 4;
	int MANAGED_SCHEDULED_EXECUTOR_SERVICE = 8;

	ContextHandle save(Map<String, String> executionProperties);

	/** Sets the saved context up; returns the handle that reset takes to restore the previous one. */
	ContextHandle setup(ContextHandle contextHandle);

	void reset(ContextHandle contextHandle);

	String getContextType();

	/** The managed object kinds (bits above) this context is propagated for. */
	int getConcurrentObjectType();
}
