// Stand-in for the host server's domain configuration bean (weblogic.management.configuration).
package weblogic.management.configuration;

public interface DomainMBean {
	String getName();

	ServerMBean[] getServers();

	ClusterMBean[] getClusters();

	/** The custom resource of that name, or null. */
	CustomResourceMBean lookupCustomResource(String name);
}
