// Stand-in for the host server's context of a deployed application (weblogic.application).
package weblogic.application;

import weblogic.application.io.Ear;

public interface ApplicationContextInternal {
	String getApplicationId();

	/** The enterprise archive the application is deployed from, or null for a stand-alone module. */
	Ear getEar();
}
