// Stand-in for the host server's web archive of a module (weblogic.servlet.internal).
package weblogic.servlet.internal;

import java.util.Set;

import weblogic.utils.classloaders.ClassFinder;
import weblogic.utils.classloaders.Source;

public interface War {
	Source getResourceAsSource(String path);

	/** The finder of the archive's classes (WEB-INF/classes and WEB-INF/lib). */
	ClassFinder getClassFinder();

	/** The archive's classes that extend or implement one of the types, loaded through loader. */
	Set<String> getHandlesImpls(ClassLoader loader, String[] types);
}
