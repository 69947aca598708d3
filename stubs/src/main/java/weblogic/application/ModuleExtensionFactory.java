// Stand-in for the host server's factory of module extensions (weblogic.application).
package weblogic.application;

import java.lang.annotation.Annotation;

import weblogic.descriptor.Descriptor;

public interface ModuleExtensionFactory {
	/** The annotations whose classes the host looks for in a module before it asks for an extension. */
	Class<? extends Annotation>[] getAnnotationClasses();

	/** The extension for the module, or null when it takes no part in the module's deployment. */
	ModuleExtension create(ModuleExtensionContext moduleCtx, ApplicationContextInternal appCtx, Module module,
			Descriptor descriptor) throws ModuleException;
}
