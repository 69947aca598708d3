// Stand-in for the host server's web module runtime bean (weblogic.management.runtime).
package weblogic.management.runtime;

public interface WebAppComponentRuntimeMBean extends RuntimeMBean {
	String getName();
}
