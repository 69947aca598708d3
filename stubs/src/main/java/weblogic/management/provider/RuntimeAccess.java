// Stand-in for the host server's management access (weblogic.management.provider).
package weblogic.management.provider;

import weblogic.management.configuration.DomainMBean;
import weblogic.management.configuration.ServerMBean;
import weblogic.management.runtime.ServerRuntimeMBean;

/**
 * The running server's view of its configuration and runtime.
 */
public interface RuntimeAccess {
	ServerMBean getServer();

	DomainMBean getDomain();

	ServerRuntimeMBean getServerRuntime();
}
