// Stand-in for the host server's weblogic.xml descriptor beans (weblogic.j2ee.descriptor.wl).
package weblogic.j2ee.descriptor.wl;

public interface ServletDescriptorBean {
	String getServletName();

	String getRunAsPrincipalName();
}
