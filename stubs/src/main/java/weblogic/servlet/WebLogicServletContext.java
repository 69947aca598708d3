// Stand-in for the host server's servlet context of a web module (weblogic.servlet).
package weblogic.servlet;

import javax.naming.Context;
import javax.servlet.ServletContext;

public interface WebLogicServletContext extends ServletContext {
	/** Id of the application the context belongs to, "name" or "name#version". */
	String getApplicationId();

	/** The web module's java:comp/env naming context. */
	Context getEnvironmentContext();
}
