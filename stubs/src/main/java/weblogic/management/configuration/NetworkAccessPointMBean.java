// Stand-in for the host server's network access point configuration bean (weblogic.management.configuration).
package weblogic.management.configuration;

import weblogic.descriptor.BeanUpdateListener;

public interface NetworkAccessPointMBean {
	String getName();

	String getProtocol();

	String getListenAddress();

	int getListenPort();

	boolean isEnabled();

	/** Seconds a connect through this channel may take; 0 waits as long as the system does. */
	default int getConnectTimeout() {
		return 0;
	}

	/** Hears of changes to this access point; an access point that never changes sends none. */
	default void addBeanUpdateListener(BeanUpdateListener listener) {
	}
}
