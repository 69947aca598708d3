// Stand-in for the host server's web application module (weblogic.servlet.internal).
package weblogic.servlet.internal;

import java.util.Collection;

import weblogic.application.Module;
import weblogic.j2ee.descriptor.wl.WeblogicWebAppBean;
import weblogic.servlet.WebLogicServletContext;

public interface WebAppModule extends Module {
	String getContextPath();

	String getApplicationId();

	War getWarInstance();

	Collection<? extends WebLogicServletContext> getAllContexts();

	/** The module's weblogic.xml descriptor, or null. */
	WeblogicWebAppBean getWlWebAppBean();
}
