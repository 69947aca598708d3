// Stand-in for the host server's runtime MBean base class (weblogic.management.runtime).
package weblogic.management.runtime;

import weblogic.management.ManagementException;

/**
 * A named runtime bean, registered from construction until {@link #unregister()}.
 */
public class RuntimeMBeanDelegate implements RuntimeMBean {
    private final String name;
    private volatile boolean registered = true;

    public RuntimeMBeanDelegate(String name) throws ManagementException {
        if (name == null) {
            throw new ManagementException("A runtime MBean needs a name");
        }
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public void unregister() throws ManagementException {
        if (!registered) {
            throw new ManagementException("Runtime MBean " + name + " is not registered");
        }
        registered = false;
    }
}
