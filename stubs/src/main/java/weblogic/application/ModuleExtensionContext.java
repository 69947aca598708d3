// Stand-in for the host server's context given to a module extension (weblogic.application).
package weblogic.application;

import java.lang.annotation.Annotation;
import java.util.Set;

public interface ModuleExtensionContext {
	/** Loads the module's classes. */
	ClassLoader getClassLoader();

	/** The module's classes carrying any of the annotations; with includeLibraries also those of its libraries. */
	Set<Class<?>> getAnnotatedClasses(boolean includeLibraries, Class<? extends Annotation>... annotations)
			throws AnnotationProcessingException;
}
