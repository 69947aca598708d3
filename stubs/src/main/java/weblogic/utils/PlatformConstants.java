// Stand-in for the host server's utilities (weblogic.utils): platform separators.
package weblogic.utils;

import java.io.File;

public interface PlatformConstants {
	String EOL = System.lineSeparator();

	String PATH_SEP = File.pathSeparator;
}
