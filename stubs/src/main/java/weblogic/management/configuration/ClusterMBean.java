// Stand-in for the host server's configuration MBeans (weblogic.management.configuration): a cluster.
package weblogic.management.configuration;

public interface ClusterMBean {
  String getName();

  ServerMBean[] getServers();
}
