// Stand-in for the host server's context of a deployed application (weblogic.application).
package weblogic.application;

import java.io.File;

import weblogic.application.io.Ear;
import weblogic.j2ee.descriptor.wl.WeblogicApplicationBean;
import weblogic.security.acl.internal.AuthenticatedSubject;

public interface ApplicationContextInternal {
	String getApplicationId();

	Ear getEar();

	/** The deployment plan of the application, or null. */
	File findDeploymentPlan();

	/** The application's weblogic-application descriptor, or null. */
	WeblogicApplicationBean getWLApplicationDD();

	/** The role of that name, or null. */
	SecurityRole getSecurityRole(String roleName);

	/** Who started the deployment, or null. */
	AuthenticatedSubject getDeploymentInitiator();

	/** Whether the application is deployed at server start. */
	boolean isStaticDeploymentOperation();

	/** An object a part of the server keeps with the application, by key, or null. */
	Object getUserObject(Object key);
}
