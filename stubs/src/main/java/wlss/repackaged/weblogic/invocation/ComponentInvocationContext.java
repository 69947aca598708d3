// Stand-in for the host server's component invocation context (wlss.repackaged.weblogic.invocation).
package wlss.repackaged.weblogic.invocation;

import java.io.Serializable;

/**
 * Which application, module and component the running code belongs to.
 */
public class ComponentInvocationContext implements Serializable {
	private static final long serialVersionUID = 1L;

	private final String applicationId;
	private final String moduleName;
	private final String componentName;

	public ComponentInvocationContext(String applicationId, String moduleName, String componentName) {
		this.applicationId = applicationId;
		this.moduleName = moduleName;
		this.componentName = componentName;
	}

	public String getApplicationId() {
		return applicationId;
	}

	public String getModuleName() {
		return moduleName;
	}

	/** The domain partition; this server has only the global one. */
	public String getPartitionName() {
		return "DOMAIN";
	}

	public String toString() {
		return applicationId + "/" + moduleName + "/" + componentName;
	}
}
