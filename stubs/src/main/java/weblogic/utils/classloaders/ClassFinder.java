// Stand-in for the host server's class finder behind its class loaders (weblogic.utils.classloaders).
package weblogic.utils.classloaders;

public interface ClassFinder {
	/** The folders and jars searched, joined with File.pathSeparator. */
	String getClassPath();
}
