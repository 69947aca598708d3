// Stand-in for the host server's default concurrency objects of a web module (wlss.repackaged.weblogic.work.concurrent.siputils).
package wlss.repackaged.weblogic.work.concurrent.siputils;

import javax.naming.Context;

import weblogic.servlet.WebLogicServletContext;

/**
 * The default Java EE concurrency objects of an application's module. This host offers none
 * beyond the SIP ones, so the collection only follows its module through the lifecycle.
 */
public class ConcurrentManagedObjectCollection {
	private final String appId;
	private ClassLoader defaultClassLoader;
	private volatile String state = "NEW";

	public ConcurrentManagedObjectCollection(String appId) {
		this.appId = appId;
	}

	public void setDefaultClassLoader(ClassLoader loader) {
		this.defaultClassLoader = loader;
	}

	public void initialize(WebLogicServletContext ctx) {
		state = "INITIALIZED";
	}

	public void activate(Context appJndiContext, ClassLoader loader, Context moduleJndiContext) {
		state = "ADMIN";
	}

	public void adminToProduction() {
		state = "PRODUCTION";
	}

	public void productionToAdmin() {
		state = "ADMIN";
	}

	public void deactive(Context appJndiContext) {
		state = "INITIALIZED";
	}

	public void terminate() {
		state = "TERMINATED";
	}
}
