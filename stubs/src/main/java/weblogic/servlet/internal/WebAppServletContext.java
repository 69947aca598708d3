// Stand-in for the host server's servlet context of a deployed web module (weblogic.servlet.internal).
package weblogic.servlet.internal;

import weblogic.servlet.WebLogicServletContext;

public interface WebAppServletContext extends WebLogicServletContext {
	/** Loads the module's classes (WEB-INF/classes and WEB-INF/lib). */
	ClassLoader getServletClassLoader();

	/** The module's class path, entries joined with File.pathSeparator. */
	String getClasspath();

	/** Path of the module's archive file or exploded folder. */
	String getDocroot();

	/** True for the server's own internal applications. */
	boolean isInternalApp();
}
