// Stand-in for the host server's diagnostics message catalog (weblogic.diagnostics.i18n).
package weblogic.diagnostics.i18n;

import java.util.logging.Level;
import java.util.logging.Logger;

public final class DiagnosticsLogger {
	private static final Logger LOGGER = Logger.getLogger("weblogic.diagnostics");

	private DiagnosticsLogger() {
	}

	public static String logUnexpectedException(String message, Throwable t) {
		String text = "Unexpected exception " + message;
		LOGGER.log(Level.SEVERE, text, t);
		return text;
	}
}
