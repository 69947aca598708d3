// Stand-in for the host server's view of an archive or exploded folder (weblogic.utils.jars).
package weblogic.utils.jars;

import java.io.Closeable;
import java.io.IOException;

public interface VirtualJarFile extends Closeable {
	void close() throws IOException;
}
