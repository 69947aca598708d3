// Stand-in for the host server's instrumentation API (weblogic.diagnostics.instrumentation).
package weblogic.diagnostics.instrumentation;

/**
 * A configured diagnostic monitor: whether it is on, and its named properties.
 */
public interface DiagnosticMonitor {
	boolean isEnabled();

	/** The property's value, or null if it is not set. */
	String getAttribute(String name);
}
