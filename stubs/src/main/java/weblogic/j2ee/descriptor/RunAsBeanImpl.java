// Stand-in for the host server's J2EE descriptor beans (weblogic.j2ee.descriptor).
package weblogic.j2ee.descriptor;

public class RunAsBeanImpl implements RunAsBean {
	private String roleName;

	public String getRoleName() {
		return roleName;
	}

	public void setRoleName(String roleName) {
		this.roleName = roleName;
	}
}
