// Stand-in for the host server's factory of archive views (weblogic.utils.jars).
package weblogic.utils.jars;

import java.io.File;
import java.util.jar.JarFile;

public final class VirtualJarFactory {
	private VirtualJarFactory() {
	}

	/** An exploded archive: nothing to release on close. */
	public static VirtualJarFile createVirtualJar(File directory) {
		return () -> { };
	}

	/** An archive file, closed with the view. */
	public static VirtualJarFile createVirtualJar(JarFile jar) {
		return jar::close;
	}
}
