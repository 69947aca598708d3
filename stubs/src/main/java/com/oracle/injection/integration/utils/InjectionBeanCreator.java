// Stand-in for the platform's CDI integration (com.oracle.injection.integration.utils).
package com.oracle.injection.integration.utils;

import com.oracle.injection.InjectionContainer;

import java.util.Set;

import javax.enterprise.context.spi.CreationalContext;
import javax.enterprise.inject.spi.AnnotatedType;
import javax.enterprise.inject.spi.Bean;
import javax.enterprise.inject.spi.BeanManager;
import javax.enterprise.inject.spi.InjectionTarget;

/**
 * Creates a module's components through its CDI bean manager: an existing bean of the class, or a
 * new instance with its injection points filled and its PostConstruct run.
 */
public class InjectionBeanCreator {
	private final InjectionContainer container;
	private final String moduleId;

	public InjectionBeanCreator(InjectionContainer container, String moduleId) {
		this.container = container;
		this.moduleId = moduleId;
	}

	private Class<?> load(String className) throws ClassNotFoundException {
		return Class.forName(className, false, Thread.currentThread().getContextClassLoader());
	}

	/** A reference to the bean of that class, or null when the module has none. */
	public Object getBean(String className) throws ClassNotFoundException {
		BeanManager bm = container.getBeanManager(moduleId);
		if (bm == null) {
			return null;
		}
		Class<?> c = load(className);
		Set<Bean<?>> beans = bm.getBeans(c);
		if (beans.isEmpty()) {
			return null;
		}
		Bean<?> bean = bm.resolve(beans);
		return bm.getReference(bean, c, bm.createCreationalContext(bean));
	}

	/** A new instance of the class with its injection done, or null when the module has no beans. */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	public Object newBeanInstance(String className) throws ClassNotFoundException {
		BeanManager bm = container.getBeanManager(moduleId);
		if (bm == null) {
			return null;
		}
		AnnotatedType type = bm.createAnnotatedType(load(className));
		InjectionTarget target = bm.getInjectionTargetFactory(type).createInjectionTarget(null);
		CreationalContext cc = bm.createCreationalContext(null);
		Object o = target.produce(cc);
		target.inject(o, cc);
		target.postConstruct(o);
		return o;
	}
}
