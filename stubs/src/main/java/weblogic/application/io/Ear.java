// Stand-in for the host server's enterprise application archive (weblogic.application.io).
package weblogic.application.io;

import weblogic.utils.classloaders.ClassFinder;

public class Ear {
	private final ClassFinder classFinder;

	public Ear(ClassFinder classFinder) {
		this.classFinder = classFinder;
	}

	/** Finds the application-level classes (e.g. the archive's library jars). */
	public ClassFinder getClassFinder() {
		return classFinder;
	}
}
