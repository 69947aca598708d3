// Stand-in for the host server's weblogic-application.xml descriptor beans (weblogic.j2ee.descriptor.wl).
package weblogic.j2ee.descriptor.wl;

public interface WeblogicApplicationBean {
	String getComponentFactoryClassName();
}
