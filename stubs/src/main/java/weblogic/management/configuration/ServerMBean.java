// Stand-in for the host server's configuration MBeans (weblogic.management.configuration): a server.
package weblogic.management.configuration;

public interface ServerMBean {
  String getName();

  ClusterMBean getCluster();
}
