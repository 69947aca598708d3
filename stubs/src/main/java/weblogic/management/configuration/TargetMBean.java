// Stand-in for the host server's deployment target bean (weblogic.management.configuration).
package weblogic.management.configuration;

/**
 * Something a resource can be targeted to: a server or a cluster.
 */
public interface TargetMBean {
}
