// Stand-in for the host server's class loaders (weblogic.utils.classloaders).
package weblogic.utils.classloaders;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.List;

/**
 * A class loader over the folders and jars of a class finder.
 */
public class GenericClassLoader extends URLClassLoader {
	public GenericClassLoader(ClassFinder finder, ClassLoader parent) {
		super(urls(finder), parent);
	}

	private static URL[] urls(ClassFinder finder) {
		List<URL> urls = new ArrayList<URL>();
		String cp = finder == null ? null : finder.getClassPath();
		if (cp != null) {
			for (String entry : cp.split(File.pathSeparator)) {
				if (entry.length() > 0) {
					try {
						urls.add(new File(entry).toURI().toURL());
					} catch (MalformedURLException e) {
						throw new IllegalArgumentException(entry, e);
					}
				}
			}
		}
		return urls.toArray(new URL[urls.size()]);
	}
}
