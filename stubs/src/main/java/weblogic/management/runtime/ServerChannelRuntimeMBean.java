// Stand-in for the host server's runtime bean of a network channel (weblogic.management.runtime).
package weblogic.management.runtime;

/**
 * The connections open on a network channel.
 */
public interface ServerChannelRuntimeMBean {
	void addServerConnectionRuntime(ServerConnectionRuntime runtime);

	/** Removes the runtime, or the runtime of the given socket. */
	void removeServerConnectionRuntime(Object runtimeOrSocket);
}
