// Stand-in for the host server's concurrency SPI (wlss.repackaged.weblogic.work.concurrent.spi).
package wlss.repackaged.weblogic.work.concurrent.spi;

/**
 * Registry of application-supplied context providers. This server lets applications register
 * none, so there is nothing to drop when one is undeployed.
 */
public final class ContextProviderManager {
	private ContextProviderManager() {
	}

	public static void removeContextProviders(String appId, String moduleId) {
	}
}
