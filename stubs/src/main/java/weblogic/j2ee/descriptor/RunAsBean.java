// Stand-in for the host server's J2EE descriptor beans (weblogic.j2ee.descriptor).
package weblogic.j2ee.descriptor;

/**
 * A run-as element of a deployment descriptor.
 */
public interface RunAsBean {
	String getRoleName();

	void setRoleName(String roleName);
}
