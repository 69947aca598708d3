// Stand-in for the host server's application naming environment (weblogic.application.naming).
package weblogic.application.naming;

/**
 * The naming environment of an application could not be set up.
 */
public class EnvironmentException extends Exception {
	private static final long serialVersionUID = 1L;
}
