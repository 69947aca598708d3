// Stand-in for the host server's management provider (weblogic.management.provider): this server's configuration.
package weblogic.management.provider;

import weblogic.management.configuration.DomainMBean;
import weblogic.management.configuration.ServerMBean;

public interface RuntimeAccess {
  DomainMBean getDomain();

  ServerMBean getServer();
}
