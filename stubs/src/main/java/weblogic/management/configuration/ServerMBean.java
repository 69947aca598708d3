// Stand-in for the host server's server configuration bean (weblogic.management.configuration).
package weblogic.management.configuration;

import weblogic.descriptor.BeanUpdateListener;

public interface ServerMBean {
	String getName();

	ClusterMBean getCluster();

	NetworkAccessPointMBean[] getNetworkAccessPoints();

	/** Hears of changes to this server (added or removed access points); a server that never changes sends none. */
	default void addBeanUpdateListener(BeanUpdateListener listener) {
	}
}
