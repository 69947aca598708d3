// Stand-in for the host server's cluster configuration bean (weblogic.management.configuration).
package weblogic.management.configuration;

public interface ClusterMBean {
	String getName();

	ServerMBean[] getServers();
}
