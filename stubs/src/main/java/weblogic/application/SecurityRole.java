// Stand-in for the host server's application security role (weblogic.application).
package weblogic.application;

/**
 * A role of an application and the principals mapped to it.
 */
public interface SecurityRole {
	String[] getPrincipalNames();

	/** Whether the role is mapped outside the application (in the security realm). */
	boolean isExternallyDefined();
}
