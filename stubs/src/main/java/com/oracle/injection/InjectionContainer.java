// Stand-in for the platform's CDI integration (com.oracle.injection).
package com.oracle.injection;

import javax.enterprise.inject.spi.BeanManager;

/**
 * The CDI container of an application: the bean manager of each of its modules.
 */
public interface InjectionContainer {
	/** The bean manager of the module, or null when the module has no beans. */
	BeanManager getBeanManager(String moduleId);
}
