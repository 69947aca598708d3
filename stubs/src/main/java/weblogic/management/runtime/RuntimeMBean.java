// Stand-in for the host server's runtime MBean base interface (weblogic.management.runtime).
package weblogic.management.runtime;

public interface RuntimeMBean {
}
