// Stand-in for the host server's web application module (weblogic.servlet.internal).
package weblogic.servlet.internal;

import java.util.Collection;

import weblogic.application.Module;
import weblogic.servlet.WebLogicServletContext;

public interface WebAppModule extends Module {
	String getContextPath();

	String getApplicationId();

	/** The module's web archive. */
	War getWarInstance();

	/** The servlet contexts the module is deployed with (one per virtual host). */
	Collection<? extends WebLogicServletContext> getAllContexts();
}
