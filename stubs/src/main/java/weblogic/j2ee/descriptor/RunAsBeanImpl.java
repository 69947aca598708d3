// Stand-in for the host server's J2EE descriptor beans (weblogic.j2ee.descriptor).
package weblogic.j2ee.descriptor;

import weblogic.descriptor.internal.AbstractDescriptorBean;
import weblogic.descriptor.internal.AbstractDescriptorBeanHelper;

public class RunAsBeanImpl extends AbstractDescriptorBean implements RunAsBean {
	private String roleName;

	protected AbstractDescriptorBeanHelper _createHelper() {
		return new AbstractDescriptorBeanHelper(this);
	}

	public String getRoleName() {
		return roleName;
	}

	public void setRoleName(String roleName) {
		this.roleName = roleName;
	}
}
