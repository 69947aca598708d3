// Stand-in for the host server's logging API (weblogic.logging).
package weblogic.logging;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * A logger for plain (uncatalogued) messages, written through java.util.logging.
 */
public class NonCatalogLogger {
	private final Logger logger;

	public NonCatalogLogger(String name) {
		this.logger = Logger.getLogger(name);
	}

	public void trace(String msg) {
		logger.log(Level.FINER, msg);
	}

	public void trace(String msg, Throwable t) {
		logger.log(Level.FINER, msg, t);
	}

	public void debug(String msg) {
		logger.log(Level.FINE, msg);
	}

	public void debug(String msg, Throwable t) {
		logger.log(Level.FINE, msg, t);
	}

	public void info(String msg) {
		logger.log(Level.INFO, msg);
	}

	public void info(String msg, Throwable t) {
		logger.log(Level.INFO, msg, t);
	}

	public void warning(String msg) {
		logger.log(Level.WARNING, msg);
	}

	public void warning(String msg, Throwable t) {
		logger.log(Level.WARNING, msg, t);
	}

	public void error(String msg) {
		logger.log(Level.SEVERE, msg);
	}

	public void error(String msg, Throwable t) {
		logger.log(Level.SEVERE, msg, t);
	}
}
