// Stand-in for the host server's diagnostic image API (weblogic.diagnostics.image).
package weblogic.diagnostics.image;

import java.io.IOException;
import java.io.OutputStream;

/**
 * A part of the server that writes its state into a diagnostic image.
 */
public interface ImageSource {
	void createDiagnosticImage(OutputStream out) throws IOException;
}
