// Stand-in for the host server's server configuration bean (weblogic.management.configuration).
package weblogic.management.configuration;

public interface ServerMBean {
	String getName();

	ClusterMBean getCluster();

	NetworkAccessPointMBean[] getNetworkAccessPoints();
}
