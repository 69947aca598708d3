// Stand-in for the host server's servlet context of a deployed web module (weblogic.servlet.internal).
package weblogic.servlet.internal;

import java.util.Map;

import javax.naming.Context;

import weblogic.application.ApplicationContextInternal;
import weblogic.servlet.WebLogicServletContext;

public interface WebAppServletContext extends WebLogicServletContext {
	ClassLoader getServletClassLoader();

	String getClasspath();

	String getDocroot();

	boolean isInternalApp();

	ApplicationContextInternal getApplicationContext();

	WebAppModule getWebAppModule();

	War getWarInstance();

	/** The web module's java:comp/env naming context. */
	Context getEnvironmentContext();

	/** The version of the application, or null. */
	String getVersionId();

	/** What log messages of the module name it by. */
	String getLogContext();

	String getSecurityRealmName();

	WebAppSecurityManager getSecurityManager();

	/** Adds a filter to the module (before the others when init parameter weblogic.servlet.Filter.Head is true). */
	void registerFilter(String filterName, String filterClassName, String[] urlPatterns, String[] servletNames,
			Map<String, String> initParams, String[] dispatchers);

	/** Adds a listener of that class to the module. */
	void registerListener(String listenerClassName);
}
