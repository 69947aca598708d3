// Stand-in for the host server's server runtime bean (weblogic.management.runtime).
package weblogic.management.runtime;

import java.beans.PropertyChangeListener;

public interface ServerRuntimeMBean extends RuntimeMBean {
	/** Stops the server after the work in hand is done. */
	void shutdown();

	/** Stops the server at once. */
	void forceShutdown();

	/** Listeners hear of each change of the "State" property. */
	void addPropertyChangeListener(PropertyChangeListener listener);

	void removePropertyChangeListener(PropertyChangeListener listener);
}
