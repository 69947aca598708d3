// Stand-in for the host server's configuration MBeans (weblogic.management.configuration): the domain.
package weblogic.management.configuration;

public interface DomainMBean {
  String getName();

  ServerMBean[] getServers();

  ClusterMBean[] getClusters();
}
