// Stand-in for the host server's custom resource configuration bean (weblogic.management.configuration).
package weblogic.management.configuration;

/**
 * A custom resource of the domain: where it is targeted and its configuration bean.
 */
public interface CustomResourceMBean {
	TargetMBean[] getTargets();

	/** The resource's configuration (descriptor) bean. */
	Object getResource();
}
