// Stand-in for the host server's concurrency SPI (wlss.repackaged.weblogic.work.concurrent.spi).
package wlss.repackaged.weblogic.work.concurrent.spi;

/**
 * Settings a managed executor, thread factory or context service is built from.
 */
public class ConcurrentManagedObjectBuilder {
	private String name;
	private String appId;
	private String moduleId;
	private String partitionName = "DOMAIN";
	private ContextProvider contextProcessor;
	private DaemonThreadManager daemonThreadManager;

	public ConcurrentManagedObjectBuilder name(String name) {
		this.name = name;
		return this;
	}

	public String getName() {
		return name;
	}

	public ConcurrentManagedObjectBuilder appId(String appId) {
		this.appId = appId;
		return this;
	}

	public String getAppId() {
		return appId;
	}

	public ConcurrentManagedObjectBuilder moduleId(String moduleId) {
		this.moduleId = moduleId;
		return this;
	}

	public String getModuleId() {
		return moduleId;
	}

	public String getPartitionName() {
		return partitionName;
	}

	public ConcurrentManagedObjectBuilder contextProcessor(ContextProvider contextProcessor) {
		this.contextProcessor = contextProcessor;
		return this;
	}

	public ContextProvider getContextProcessor() {
		return contextProcessor;
	}

	public ConcurrentManagedObjectBuilder daemonThreadManager(DaemonThreadManager daemonThreadManager) {
		this.daemonThreadManager = daemonThreadManager;
		return this;
	}

	public DaemonThreadManager getDaemonThreadManager() {
		return daemonThreadManager;
	}
}
