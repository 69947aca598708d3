// Stand-in for the host server's J2EE descriptor beans (weblogic.j2ee.descriptor).
package weblogic.j2ee.descriptor;

/**
 * A security-role element of a deployment descriptor.
 */
public interface SecurityRoleBean {
	String getRoleName();

	void setRoleName(String name);
}
