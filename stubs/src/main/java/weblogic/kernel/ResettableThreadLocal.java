// Stand-in for the host server's kernel thread locals (weblogic.kernel).
package weblogic.kernel;

/**
 * A thread-local value of the server's threads.
 */
public class ResettableThreadLocal extends ThreadLocal<Object> {
	public ResettableThreadLocal(boolean resetOnReturn) {
	}
}
