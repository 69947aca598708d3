// Stand-in for the host server's custom resource extension (weblogic.management.extension).
package weblogic.management.extension;

import weblogic.application.ModuleException;
import weblogic.descriptor.BeanUpdateListener;
import weblogic.descriptor.DescriptorBean;

/**
 * A resource the server runs from a configuration bean: initialize, prepare, activate, then in
 * reverse deactivate, unprepare, remove. It also hears updates of its configuration.
 */
public interface Resource extends BeanUpdateListener {
	void initialize(DescriptorBean configuration) throws ModuleException;

	void prepare() throws ModuleException;

	void activate() throws ModuleException;

	void deactivate() throws ModuleException;

	void unprepare() throws ModuleException;

	void remove() throws ModuleException;
}
