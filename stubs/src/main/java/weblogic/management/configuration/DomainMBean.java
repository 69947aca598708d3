// Stand-in for the host server's domain configuration bean (weblogic.management.configuration).
package weblogic.management.configuration;

public interface DomainMBean {
	ServerMBean[] getServers();

	ClusterMBean[] getClusters();
}
