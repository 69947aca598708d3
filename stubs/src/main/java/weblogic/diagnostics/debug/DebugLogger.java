// Stand-in for the host server's debug loggers (weblogic.diagnostics.debug).
package weblogic.diagnostics.debug;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * A named debug flag with its logger. The flag is on when the system property
 * weblogic.debug.&lt;name&gt; is true or the java.util.logging logger of that name logs FINE.
 */
public final class DebugLogger {
	private static final Map<String, DebugLogger> LOGGERS = new ConcurrentHashMap<String, DebugLogger>();

	private final String name;
	private final Logger logger;

	private DebugLogger(String name) {
		this.name = name;
		this.logger = Logger.getLogger(name);
	}

	public static DebugLogger getDebugLogger(String name) {
		return LOGGERS.computeIfAbsent(name, DebugLogger::new);
	}

	public boolean isDebugEnabled() {
		return Boolean.getBoolean("weblogic.debug." + name) || logger.isLoggable(Level.FINE);
	}

	public void debug(String msg) {
		logger.log(isDebugEnabled() ? Level.INFO : Level.FINE, msg);
	}
}
