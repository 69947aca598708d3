// Stand-in for the host server's diagnostics API (weblogic.diagnostics.type).
package weblogic.diagnostics.type;

import java.util.logging.Level;
import java.util.logging.Logger;

public final class UnexpectedExceptionHandler {
	private static final Logger LOGGER = Logger.getLogger("weblogic.diagnostics");

	private UnexpectedExceptionHandler() {
	}

	public static void handle(String message, Throwable t) {
		LOGGER.log(Level.SEVERE, message, t);
	}
}
