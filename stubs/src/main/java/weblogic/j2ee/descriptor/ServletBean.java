// Stand-in for the host server's J2EE descriptor beans (weblogic.j2ee.descriptor).
package weblogic.j2ee.descriptor;

/**
 * A servlet element of a deployment descriptor.
 */
public interface ServletBean {
	String getServletName();

	void setServletName(String name);

	String getServletClass();

	void setServletClass(String className);

	/** The load-on-startup value as written ("" or null when absent). */
	String getLoadOnStartup();

	void setLoadOnStartup(String value);

	void setDescriptions(String[] descriptions);
}
