// Stand-in for the host server's concurrency SPI (wlss.repackaged.weblogic.work.concurrent.spi).
package wlss.repackaged.weblogic.work.concurrent.spi;

import java.io.Serializable;
import java.util.Map;

/**
 * Saves one kind of thread context on the submitting thread, sets it up around a task on the
 * running thread and resets it afterwards.
 */
public interface ContextProvider extends Serializable {
	ContextHandle save(Map<String, String> executionProperties);

	/** Sets the saved context up; returns the handle that reset takes to restore the previous one. */
	ContextHandle setup(ContextHandle contextHandle);

	void reset(ContextHandle contextHandle);

	String getContextType();

	/** The managed object kinds (one bit each) this context is propagated for. */
	int getConcurrentObjectType();
}
